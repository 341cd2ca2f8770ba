/*
 * Turns the login response XML into a session ID. parserHead copies opRep/retCode and opRep/errMsg
 * into a BankResponse. parseLogin throws a service exception unless that code is "0", then returns
 * the trimmed opRep/opResult/sessionID text.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.login;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;

import org.jdom.Element;

/**
 * @Description: 登陆
 */
public class LoginParser {
    public String parseLogin(String rspStr) {
        // The response text is parsed as GBK.
        Element root = JDomUtils.string2Root(rspStr, "GBK");
        BankResponse response = parserHead(root);
        // A missing retCode gives a null code, which "0".equalsIgnoreCase rejects, so the login is
        // reported as failed.
        if (!"0".equalsIgnoreCase(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("恒丰银行登录失败",
                    "LoginParser_0", "ebg-receipt-banks-hfb-dc", new Object[0]));
        }
        Element opRep = root.getChild("opRep");
        Element opResult = opRep.getChild("opResult");
        // JDOM returns null here when there is no sessionID child.
        return opResult.getChildTextTrim("sessionID");
    }
    
    public static BankResponse parserHead(Element root) {
		BankResponse bankResponse = new BankResponse();
		
		Element head = JDomUtils.getChildElement(root,"opRep");
		
		String code = JDomUtils.getChildText(head,"retCode");
		String msg = JDomUtils.getChildText(head,"errMsg");
		
		bankResponse.setResponseCode(code);
		bankResponse.setResponseMessage(msg);
		
		return bankResponse;
	}
}
