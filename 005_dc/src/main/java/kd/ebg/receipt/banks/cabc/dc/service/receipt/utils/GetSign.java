/*
 * Obtains a signature for an opReq XML string from a signing service over a plain TCP socket.
 * getSignData wraps opReq in a GBK msg envelope with signRequest, sends it and reads a single
 * response line with doSign, then cuts out the text between the signed_data tags with signedData.
 * Any failure along this path reaches the caller as a ReceiptException.
 */
package kd.ebg.receipt.banks.cabc.dc.service.receipt.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Document;
import org.jdom.Element;

public class GetSign {
    /**
     * 日志输出
     */
    private static  EBGLogger log = EBGLogger.getInstance().getLogger(GetSign.class);
    /**
     * 获取签名
     * @param opReq
     * @return
     */
    public static String getSignData(String opReq,String host,int port) {
        try {
            String signRequest = signRequest(opReq);
            log.info("长安银行签名请求：" + signRequest);
            String signResponse = doSign(signRequest, host, port);
            log.info("长安银行签名响应：" + signResponse);
            String signed_data = signedData(signResponse);
            log.info("签名成功.");
            return signed_data;
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
    }

    /**
     * 签名请求
     * @param opReq
     * @return
     */
    public static String signRequest(String opReq){
        // 拼接原报文
        Element msg = JDomExtUtils.createRoot("msg");
        Element msg_head = JDomUtils.addChild(msg, "msg_head");
        JDomUtils.addChild(msg_head, "msg_type", "0");
        JDomUtils.addChild(msg_head, "msg_id", "1005");
        JDomUtils.addChild(msg_head, "msg_sn", "0");
        JDomUtils.addChild(msg_head, "version", "1");
        Element msg_body = JDomUtils.addChild(msg, "msg_body");
        // A placeholder text is written here and replaced after serialization, so the opReq markup
        // is embedded literally instead of being escaped as element text.
        JDomUtils.addChild(msg_body, "origin_data", "replaceWith");
        String signRequest = JDomUtils.doc2StrGBK(new Document(msg));
        signRequest = signRequest.replace("replaceWith", opReq);
        return signRequest;
    }

    /**
     * 调用签名组件
     * @param signRequest
     * @param host
     * @param port
     * @return
     */
    public static String doSign(String signRequest,String host,int port) {
        String signResponse = "";
        try {
            // Socket and reader are closed by try-with-resources once the single line has been
            // read, so each signature uses a new connection.
            try (Socket socket = new Socket(host, port);
                 InputStream is = socket.getInputStream();
                 InputStreamReader isr = new InputStreamReader(is, "GBK")) {
                OutputStream dos = socket.getOutputStream();
                dos.write(signRequest.getBytes("GBK"));
                dos.flush();
                try (BufferedReader br = new BufferedReader(isr)) {
                    // Only the first line is read, so the whole response must come before a line
                    // break or end of stream; if the server closes without sending anything,
                    // readLine returns null and signedData later fails with a parse error.
                    signResponse = br.readLine();
                } catch (Exception e) {
                    throw new ReceiptException(String.format(ResManager.loadKDString("长安银行读取数据异常:%s","GetSign_5","ebg-receipt-banks-cabc-dc"),e.getMessage()),e);
                }
            }
        } catch (Exception e) {
            // This outer catch also wraps the read exception thrown above, so a read failure
            // reaches the caller as the cause of this more general send error.
            throw new ReceiptException(ResManager.loadKDString("长安银行发送请求获取签名结果异常","GetSign_1","ebg-receipt-banks-cabc-dc"),e);
        }
        return signResponse;
    }

    /**
     * 获取签名
     * @param signResponse
     * @return
     */
    private static String signedData(String signResponse) {
        String signed_data = "";
        try {
            int start = signResponse.indexOf("<signed_data>");
            int end = signResponse.indexOf("</signed_data>");
            if (-1 == start || -1 == end) {
                // Thrown inside the try, so the catch below wraps it again with the parse-error
                // message.
                throw new ReceiptException(ResManager.loadKDString("签名失败, 签名反回报文中不包含<signed_data></signed_data>节点","GetSign_2","ebg-receipt-banks-cabc-dc"));
            }
            // Skips the opening tag: 11 characters of the name plus 2 for the angle brackets; for
            // "<signed_data>ABC</signed_data>" start is 0, the text begins at 13 and end is 16,
            // giving "ABC".
            signed_data = signResponse.substring(start + "signed_data".length() + 2, end);
        } catch (Exception e) {
            throw new ReceiptException(String.format(ResManager.loadKDString("签名失败, 解析签名报文异常:%s","GetSign_6","ebg-receipt-banks-cabc-dc"),e.getMessage()),e);
        }

        // A tag pair with nothing between it is rejected as well, so callers always get a
        // non-empty signature.
        if (StringUtils.isEmpty(signed_data)) {
            throw new ReceiptException(ResManager.loadKDString("签名失败, 签名时银行返回 签名数据<signed_data>为空.","GetSign_4","ebg-receipt-banks-cabc-dc"));
        }
        return signed_data;
    }
}
