/*
 * Reads the sign-on response and returns its session id. When the return code is not a success
 * code, it raises a service exception carrying the bank's code and error text.
 */
package kd.ebg.receipt.banks.nbcb.dc.services.login;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.nbcb.dc.services.DomHelper;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class LoginAndOutParser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOutParser.class);

    public static String parserSessionId(String returnMsg, String sequenceComm) throws EBServiceException {
        /**Document*/
        Element NBCBEBankData = JDomUtils.string2Root(returnMsg, "UTF-8");
        /**根报文*/
        String retCode = DomHelper.getChildTextNotNull(NBCBEBankData, "retCode", ResManager.loadKDString("交易返回码","LoginAndOutParser_0", "ebg-receipt-banks-nbcb-dc"));
        //0000、000000 为成功
        if (!"0000".equals(retCode) && !"000000".equals(retCode)) {
            String errorMsg = DomHelper.getChildText(NBCBEBankData, "errorMsg");
            if (null == errorMsg) {
                errorMsg = "";
            }
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("登录交易出现异常,银行返回码:%s", "LoginAndOutParser_3", "ebg-receipt-banks-nbcb-dc"), retCode) + String.format(ResManager.loadKDString(",错误信息:%s", "LoginAndOutParser_4", "ebg-receipt-banks-nbcb-dc"), errorMsg));
        }
        // The session id is read only after a success code.
        String sessionId = DomHelper.getChildTextNotNull(NBCBEBankData, "sessionId");
        // Only the fact that a session id was obtained is logged, not its value.
        logger.info("本次获得sessionId");
        return sessionId;
    }

}
