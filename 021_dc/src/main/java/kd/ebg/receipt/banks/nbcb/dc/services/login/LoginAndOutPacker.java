/*
 * Builds the sign-on request as a single-line UTF-8 XML document. The root receives header fields
 * from the data helper, then an opReq element with the serial number, the current time and a
 * ReqParam holding the user id and password read from bank parameters. The finished opReq is
 * signed, and the signature is appended to the root as signData.
 */
package kd.ebg.receipt.banks.nbcb.dc.services.login;

import java.util.Date;

import kd.ebg.receipt.banks.nbcb.dc.services.DomHelper;
import kd.ebg.receipt.banks.nbcb.dc.services.EBBizType;
import kd.ebg.receipt.banks.nbcb.dc.services.NBCBEBankDataHelper;
import kd.ebg.receipt.banks.nbcb.dc.services.sign.SignService;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.jdom.Document;
import org.jdom.Element;

public class LoginAndOutPacker {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOutPacker.class);

    public static String packLoginMsg(String sequenceComm) throws EBServiceException {
        /**Document*/
        Element NBCBEBankData = new Element("NBCBEBankData");
        // Header fields come from the helper using these three arguments, before opReq is
        // attached.
        NBCBEBankDataHelper.add(NBCBEBankData, "-1", "srv001_signOn", EBBizType.LOGIN);


        Element opReq = new Element("opReq");
        JDomUtils.addChild(NBCBEBankData, opReq);

        /**1.交易参数信息*/
        JDomUtils.addChild(opReq, "serialNo", sequenceComm); //交易流水号
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));

        /**1.1. 参数信息*/
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);

        /**1.1.1. 字段信息*/
        JDomUtils.addChild(ReqParam, "userID", RequestContextUtils.getBankParameterValue("userID"));
        JDomUtils.addChild(ReqParam, "userPWD", RequestContextUtils.getBankParameterValue("userPWD"));

        /**补充报文签名*/
        String signData = SignService.sign(opReq);
        JDomUtils.addChild(NBCBEBankData, "signData", signData);
        Document document = new Document(NBCBEBankData);
        // The document is written without indentation or line breaks.
        return DomHelper.doc2StringPlain(document, "UTF-8");//发送去掉空格换行
    }

}
