/*
 * Unpacks CRCB_DC responses. checkAndGetBody parses the XML with RequestPacker's charset, throws
 * ReceiptException unless Head/RetCode is 000000, and returns the Body. The two public methods
 * turn that body into JSON text, either the list rows or the file-name answer. A row's JSON keeps
 * every child element of the Row under its tag name, which is the form
 * RequestPacker.packReceiptCreateMessage reads.
 */
package kd.ebg.receipt.banks.crcb.dc.service.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom.Element;

/**
 * 重庆农商行回单响应解析：{@code <Message><Head><RetCode>000000</RetCode><RetMsg/></Head><Body>...</Body></Message>}，
 * RetCode 不是 000000 时抛出异常。
 */
public class ResponseParser {

    public static final String SUCCESS = "000000";

    /**
     * CL0146：Body/List 下每个 Row 转为一个 JSON 字符串（unionSeqNo、TxnAmt、CredFlag、SettlAcct）
     */
    public static List<String> parserReceiptMessage(String rsp) {
        Element body = checkAndGetBody(rsp);
        List<String> result = new ArrayList<>(16);
        Element list = body.getChild("List");
        // A success response without a List gives an empty list rather than an error.
        if (list == null) {
            return result;
        }
        for (Object child : list.getChildren("Row")) {
            JSONObject row = new JSONObject();
            for (Object field : ((Element) child).getChildren()) {
                // Values are the trimmed text, and if a tag repeats within one Row, only its last
                // value is kept.
                row.put(((Element) field).getName(), ((Element) field).getTextTrim());
            }
            result.add(row.toJSONString());
        }
        return result;
    }

    /**
     * CL0147：回单文件名称与回单标识，JSON 字符串（downloadFileNme、verifyCode）
     */
    public static String parserReceiptFileMessage(String rsp) {
        Element body = checkAndGetBody(rsp);
        JSONObject file = new JSONObject();
        // A missing element gives a null value for its key.
        file.put("downloadFileNme", body.getChildTextTrim("downloadFileNme"));
        file.put("verifyCode", body.getChildTextTrim("verifyCode"));
        return file.toJSONString();
    }

    private static Element checkAndGetBody(String rsp) {
        Element root = JDomUtils.string2Root(rsp, RequestPacker.CHARSET);
        Element head = root.getChild("Head");
        String code = head == null ? null : head.getChildTextTrim("RetCode");
        if (!SUCCESS.equals(code)) {
            // When there is no Head, the code is null and the raw response text is reported as the
            // message.
            String msg = head == null ? rsp : head.getChildTextTrim("RetMsg");
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误-响应码：%1$s-响应信息：%2$s",
                    "ResponseParser_0", "ebg-receipt-banks-crcb-dc", new Object[0]), code, msg));
        }
        Element body = root.getChild("Body");
        // A missing Body is replaced by an empty element, so callers never receive null.
        return body == null ? new Element("Body") : body;
    }
}
