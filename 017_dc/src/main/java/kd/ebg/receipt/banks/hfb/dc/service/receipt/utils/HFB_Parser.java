/*
 * Copies RETURN_CODE and RETURN_MSG from directly under the given element into a BankResponse. It
 * does not check them. Unlike LoginParser.parserHead, it does not look inside opRep.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.utils;

import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;

import org.jdom.Element;

public class HFB_Parser {



    public static BankResponse parserHead(Element root) throws EBServiceException {

        BankResponse bankResponse = new BankResponse();

        String code = JDomUtils.getChildText(root, "RETURN_CODE");
        String msg = JDomUtils.getChildText(root, "RETURN_MSG");

        bankResponse.setResponseCode(code);
        bankResponse.setResponseMessage(msg);

        return bankResponse;
    }
}
