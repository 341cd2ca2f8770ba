/*
 * Copies the status from a response's Head into a BankResponse, and fails when Head or its
 * OpRetCode is absent.
 */
package kd.ebg.receipt.banks.psbc.srdc.service.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;

import org.jdom.Element;

public class Parser {
    /**
     * tips goes into a localized label for the return code, so an error about a missing OpRetCode
     * names the calling operation. A missing OpRetMsg is stored as "".
     */
    public static BankResponse checkResponse(Element element, String tips) {
        Element Head = DomHelper.getChildElementNotNull(element, "Head");
        String OpRetCode = DomHelper.getChildTextNotNull(Head, "OpRetCode",
                                                         String
                                                                 .format(ResManager
                                                                                 .loadKDString("%s 返回码",
                                                                                               "Parser_1",
                                                                                               "ebg-receipt-banks-psbc-srdc",
                                                                                               new Object[0]),
                                                                         tips));
        // 成功失败都有
        String OpRetMsg = DomHelper.getChildTextNullAsBlank(Head, "OpRetMsg");
        // The response holds only the code and message; deciding success from the code is left to
        // the caller.
        BankResponse bankResponse = new BankResponse();
        bankResponse.setResponseCode(OpRetCode);
        bankResponse.setResponseMessage(OpRetMsg);
        return bankResponse;
    }
}
