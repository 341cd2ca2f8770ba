/*
 * Builds the signed XML login request and returns it as a string in the request charset. It takes
 * a new sequence number, the current time, the customer number from CORP_NO and the ORAG_PWD
 * password, which is encrypted first. It signs a "#$name=value" string of those fields and stores
 * the result under sign/signedData. The same values go into the opReq block, so the signed text
 * and the opReq children must stay identical.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.login;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.hfb.dc.service.receipt.encpass.JEncPassword;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * @Description: 登陆
 */
public class LoginPacker  {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(LoginPacker.class);


    public String packLogin() throws EBServiceException {
        Element root = new Element("HFBankData");
        String serialNo = Sequence.gen14Sequence();
        String reqTime = DateUtil.formatDateTime(new Date());
        String pwd = RequestContextUtils.getBankParameterValue("ORAG_PWD");
        // The password is encrypted before use, so both the signature and the userPWD element
        // carry the encrypted form, not the raw parameter value.
        pwd = JEncPassword.encIBankingPasswd(pwd);
        String custno = RequestContextUtils.getBankParameterValue("CORP_NO");

        // 获取签名
        String signature = "#$serialNo=" + serialNo + "#$reqTime=" + reqTime + "#$erpPid=" + "#$cstNo=" + custno + "#$userPWD=" + pwd;
        // The sign element is added to root before opReq, which puts it first in the output.
        Element sign = JDomUtils.addChild(root, "sign");
        try {
            // Signing runs inside the try so that any exception from the signer becomes a service
            // exception carrying the original message and cause.
            JDomUtils.addChild(sign, "signedData", BankSignByNcImpl.sign(signature));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("签名失败：%s", "LoginPacker_1",
                            "ebg-receipt-banks-hfb-dc", new Object[0]), e.getMessage()), e);
        }
        Element opReq = JDomUtils.addChild(root, "opReq");
        JDomUtils.addChild(opReq, "serialNo", serialNo);
        JDomUtils.addChild(opReq, "reqTime", reqTime);
        // erpPid is sent empty, matching the empty value after "#$erpPid=" in the signed string.
        JDomUtils.addChild(opReq, "erpPid", "");
        Element reqParam = JDomUtils.addChild(opReq, "reqParam");
        JDomUtils.addChild(reqParam, "cstNo", custno);
        JDomUtils.addChild(reqParam, "userPWD", pwd);

        // Serialization uses the charset of the current request context.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }
}
