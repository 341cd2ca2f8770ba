/*
 * Parses the bank's XML replies for receipt requests. receiptParser checks the Head return code.
 * On "000000" it returns the Body's FileName and the Head's ERPJnlNo in a map. Any other code
 * throws a ReceiptException carrying the code and message, with its own wording for "000001".
 * downloadParser only checks whether the root holds an error or a success child. Both methods
 * reject null or blank input before any XML parsing.
 */
package kd.ebg.receipt.banks.zzb.dc.service.receipt.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Element;

public class ReponsePars {

    public static Map<String, String> receiptParser(String response) {
        if (response == null || response.trim().length() == 0) {
            throw new ReceiptException(ResManager.loadKDString("银行返回响应报文为空", "ReponsePars_0", "ebg-receipt-banks-zzb-dc", new Object[0]));
        }
        Element root = JDomUtils.str2DocUTF8(response).getRootElement();
        Element Head = JDomUtils.getUnNullChildElement(root, "Head");
        String IBSReturnCode = JDomUtils.getUnNullChildText(Head, "IBSReturnCode");
        String IBSReturnMsg = JDomUtils.getUnNullChildText(Head, "IBSReturnMsg");
        // This reads the bank journal number for the "ERPJnlNo" entry in the result.
        String ERPJnlNo = Head.getChildText("ERPJnlNo");
        // Calling equalsIgnoreCase on the literal means a null return code does not throw here; it
        // falls through to the generic error below.
        if ("000000".equalsIgnoreCase(IBSReturnCode)) {
            Map<String, String> map = new HashMap<>();
            Element Body = JDomUtils.getUnNullChildElement(root, "Body");
            String FileName = JDomUtils.getUnNullChildText(Body, "FileName");
            map.put("FileName", FileName);
            map.put("ERPJnlNo", ERPJnlNo);
            return map;
        }
        // Code "000001" gets a distinct message telling the user to log in to the proxy tool
        // again.
        if ("000001".equalsIgnoreCase(IBSReturnCode)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误。返回码：%1$s 银行响应超时，需要重新登录代理工具。返回信息：%2$s", "ReponsePars_5",
                    "ebg-receipt-banks-zzb-dc", new Object[0]), IBSReturnCode, IBSReturnMsg));
        }
        throw new ReceiptException(
                String.format(ResManager.loadKDString("银行返回错误。返回码：%1$s 返回信息：%2$s", "ReponsePars_6", "ebg-receipt-banks-zzb-dc", new Object[0]),
                        IBSReturnCode, IBSReturnMsg));
    }

    public static Boolean downloadParser(String response) {
        if (response == null || response.trim().length() == 0) {
            throw new ReceiptException(ResManager.loadKDString("银行返回响应报文为空", "ReponsePars_0", "ebg-receipt-banks-zzb-dc", new Object[0]));
        }
        boolean download = false;
        Element root = JDomUtils.str2DocUTF8(response).getRootElement();
        // The error child is checked before success, so a reply containing both throws, while one
        // containing neither returns false.
        Element error = root.getChild("error");
        if (null != error) {
            throw new ReceiptException(
                    String.format(ResManager.loadKDString("银行返回错误：%s", "ReponsePars_7", "ebg-receipt-banks-zzb-dc", new Object[0]), response));
        }
        Element success = root.getChild("success");
        if (null != success) {
            download = true;
        }
        return download;
    }

}
