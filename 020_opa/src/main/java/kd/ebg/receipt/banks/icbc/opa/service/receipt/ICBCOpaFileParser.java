/*
 * Supplies the ICBC_OPA parser hooks: file names split on underscores, and where the receipt
 * number sits depends on the login's pushFileType, looked up on each call. Account number is empty
 * and date is today.
 */
package kd.ebg.receipt.banks.icbc.opa.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

/**
 * @desciption 文件解析 ，包含账号、日期、回单编号
 * 通过前端配置判断是否走OFD 逻辑
 */
public class ICBCOpaFileParser extends AbstractFileParser {

	@Override
	public String getAccNo() {
		return "";
	}

	@Override
	public LocalDate getDate() {

		return LocalDate.now();
	}

	@Override
	public String getReceiptNo() {
		
		
		String bankLoginId =  EBContext.getContext().getBankLoginID();
		ICBCOpaCommConfig config = EBConfigBuilder.getInstance().buildConfig(ICBCOpaCommConfig.class, bankLoginId);
		//如果文件不是OFD的文件生成规则或者就是走老流程，那么就执行原解析逻辑
		boolean isPushedFromMaster = config.getPushFileType().contains("MASTER");
		// Both MASTER values match; for example MASTER_NEW_VERSION and OFD give part 2, while
		// BJ_VERSION falls through to part 3.
		if(isPushedFromMaster) {
			return getParsedString(2);
		}
		
		
		if("OFD".equals(config.getPushFileType())) {
			return getParsedString(2);
		}else {
			return getParsedString(3);
		}
	}

	@Override
	public String getFileSplit() {

		return "_";
	}

	@Override
	public String getBankVersion() {
		return "ICBC_OPA";
	}

}
