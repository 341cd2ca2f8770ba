package kd.ebg.receipt.banks.bosh.dc.service.api.login;

import java.util.Date;

import kd.ebg.receipt.banks.bosh.dc.service.api.BOSHDCCommConfig;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.CommumicationHelper;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Element;

/**
 * Builds the plain login request XML, BOSEBankData/opReq holding serialNo, reqTime and a ReqParam
 * with the user id and credential, from settings looked up for the current bank login. It needs an
 * EBContext that carries that login id, and the caller signs the result afterwards.
 */
public class LoginAndOutPacker {

    public static String packLoginMsg(String sequence) throws Exception {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        BOSHDCCommConfig commConfig = EBConfigBuilder.getInstance()
                .buildConfig(BOSHDCCommConfig.class, bankLoginId);
        Element reqParam = new Element("ReqParam");
        JDomUtils.addChild(reqParam, "userID", commConfig.getUserId());
        JDomUtils.addChild(reqParam, "userPWD", commConfig.getUserCifer());

        Element opReq = new Element("opReq");
        JDomUtils.addChild(opReq, "serialNo", sequence);
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        JDomUtils.addChild(opReq, reqParam);

        Element BOSEBankData = new Element("BOSEBankData");
        JDomUtils.addChild(BOSEBankData, opReq);

        // Serialized without indentation or line separators, in the encoding CommumicationHelper
        // reports for communication; LoginAndOut signs this exact string.
        return JDomUtils.root2StringNoIndentLineNoSeparator(BOSEBankData,
                CommumicationHelper.getEncoding4Comm());
    }

}
