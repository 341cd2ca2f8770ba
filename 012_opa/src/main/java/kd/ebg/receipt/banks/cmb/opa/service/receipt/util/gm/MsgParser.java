/*
 * Turns the bank's response text back into plain text, the counterpart of MsgPacker.getSendMsg,
 * and returns it unchanged in pre-cloud mode.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm;

import kd.ebg.receipt.banks.cmb.opa.BankBusinessConfig;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 用于解析。
 *
 */
public class MsgParser {
    /**
     * 返回解析后的报文
     */
    public static String getReceMsg(String msg, EBGLogger logger) {
        //预云不需要签名加密
        if (BankBusinessConfig.isPreCloud()) {
            logger.info("响应的数据：" + msg);
            return msg;
        }
        // Same sign_type test as the request side: SM decrypts with SMUtil.deCipher, anything else
        // goes to SignWithAES with the stored symmetric key.
        boolean isSM =   "SM".equalsIgnoreCase( RequestContextUtils.getBankParameterValue("sign_type"));
        String reult = "";

        if (isSM) {
            logger.info("当前解密方式为：国密(SM)");
            reult = SMUtil.deCipher(msg)  ;
        } else {
            logger.info("当前解密方式为：AES");
            reult = SignWithAES.decryptAES256(msg) ;
        }
        logger.info("解密后的数据：" + reult);
        return reult;
    }
}
