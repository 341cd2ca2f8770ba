/*
 * Holds the per-login ICBC_OPA bank business setting that names the receipt file layout; the file
 * parser builds it by bank login ID and reads pushFileType.
 */
package kd.ebg.receipt.banks.icbc.opa.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "ICBC_OPA")
public class ICBCOpaCommConfig {

	/**
	 * One of four options, MASTER_NEW_VERSION by default.
	 */
	@EBConfigMark(name = "pushFileType", configName = "", dataType = ConfigDataType.OPTON, optionValues = {
			"MASTER_OLD_VERSION", "BJ_VERSION","MASTER_NEW_VERSION","OFD" }, defaultValue = "MASTER_NEW_VERSION", required = true, desc = "")
	private String pushFileType;
	
	
	public String getPushFileType() {
		return pushFileType;
	}

	public void setPushFileType(String pushFileType) {
		this.pushFileType = pushFileType;
	}

	
}
