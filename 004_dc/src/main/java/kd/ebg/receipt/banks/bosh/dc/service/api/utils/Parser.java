/*
 * Reads a GBK response document and copies the retCode and errMsg texts under its opRep element
 * into a BankResponse. Both texts must be present, or the caller gets a service exception that
 * names the missing node.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Element;

public class Parser {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(Parser.class);

    // 分隔符
    private static final String separator = "\\|";

    /**
     * 解析响应报文
     */
    public static BankResponse parseResponse(String retMsg) {
        // The root element must have an opRep child.
        Element root = JDomUtils.string2Root(retMsg, "GBK");

        Element opRep = root.getChild("opRep");

        // A missing retCode or errMsg throws, but an empty element is accepted and yields "".
        String retCode = getUnNullElementTextValue(opRep, "retCode",
                ResManager.loadKDString("返回码", "Parser_0", "ebg-receipt-banks-bosh-dc"));
        String errMsg = getUnNullElementTextValue(opRep, "errMsg",
                ResManager.loadKDString("错误描述", "Parser_1", "ebg-receipt-banks-bosh-dc"));

        BankResponse response = new BankResponse();
        response.setResponseCode(retCode);
        response.setResponseMessage(errMsg);
        return response;

    }

    /**
     * getChildTextTrim gives null only when the child is absent. For parent opRep, child retCode
     * and tip 返回码, the message is 返回报文格式错误,opRep中不含retCode(返回码)节点.
     */
    public static String getUnNullElementTextValue(Element parent, String childName, String tips) {
        String childValue = parent.getChildTextTrim(childName);
        if (null == childValue) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("返回报文格式错误,%s", "Parser_5", "ebg-receipt-banks-bosh-dc"), parent.getName())
                            + String.format(ResManager.loadKDString("中不含%s", "Parser_6", "ebg-receipt-banks-bosh-dc"), childName)
                            + String.format(ResManager.loadKDString("(%s)节点", "Parser_7", "ebg-receipt-banks-bosh-dc"), tips));
        }
        return childValue;
    }
}
