/*
 * Reads the Head of a bank response into a BankResponse. E2BRejCode becomes the response code, and
 * E2BRejMsg becomes the message; a missing or blank message is stored as an empty string.
 */
package kd.ebg.receipt.banks.gzc.dc.services.detail;

import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GZC_DC_Parser {
    private static Logger logger = LoggerFactory.getLogger(GZC_DC_Parser.class);

    /**
     * 返回业务流程信息
     * 返回码   返回消息
     */
    public static BankResponse parseINFO(Element root) {
        BankResponse response = new BankResponse();
        Element head = root.getChild("Head");
        // getChildTextTrim yields null for an absent element, so a missing code leaves the
        // response code null, and DetailImpl then treats that as a failure.
        String returnCode = head.getChildTextTrim("E2BRejCode");
        String returnMessage = head.getChildTextTrim("E2BRejMsg");
        String E2BjnlNo = head.getChildTextTrim("E2BjnlNo");
        String EntTrsDate = head.getChildTextTrim("EntTrsDate");
        String EntTimestamp = head.getChildTextTrim("EntTimestamp");
        String EntUserId = head.getChildTextTrim("EntUserId");
        String EntJnlNo = head.getChildTextTrim("EntJnlNo");
        response.setResponseCode(returnCode);
        // Using an empty string keeps the error text that DetailImpl formats from showing "null"
        // as the reason.
        if (StringUtils.isEmpty(returnMessage)) {
            response.setResponseMessage("");
        } else {
            response.setResponseMessage(returnMessage);
        }
        return response;
    }
}
