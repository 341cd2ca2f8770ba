/*
 * Builds the JSON request text for the bank and gets a signature for it from a separate signing
 * service. createHeadRoot wraps the caller's body in a head object that carries the customer id
 * from per-login config, fixed version and locale values, a request time and a millisecond
 * reference. sign opens a sign connection, writes the message, reads the XML reply and returns the
 * text of its body/sign element. Both methods read the bank login ID from EBContext to select the
 * XibDcCommConfig, so that context must be set for the current call.
 */
package kd.ebg.receipt.banks.xib.dc.service.receipt.utils;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.xib.dc.service.receipt.XibDcCommConfig;
import kd.ebg.receipt.common.core.utils.DateTimeUtils;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.utils.IOUtils;

import org.jdom.Element;

public class XiB_Packer {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(XiB_Packer.class);

    /**
     * 按接口描述，填写请求报文的内容，生成HEADROOT节点，即请求报文的正文。
     */
    public static String createHeadRoot(String txnCode, JsonObject body)
            throws EBServiceException {
        // The login ID from the current context is the key for the per-login config, which is
        // where the customer id comes from.
        String bankLogin = EBContext.getContext().getBankLoginID();

        XibDcCommConfig xibDcCommConfig =
                EBConfigBuilder.getInstance().buildConfig(XibDcCommConfig.class, bankLogin);
        String cust_Id = xibDcCommConfig.getCustId();
        JsonObject head = new JsonObject();
        head.addProperty("custId", cust_Id);
        head.addProperty("version", "1.0");
        head.addProperty("txnCode", txnCode);
        head.addProperty("local", "zh_CN");
        // The timestamp is the current local time, rendered with the pattern as written.
        head.addProperty("reqTime", DateTimeUtils.format(new Date(), "yyyyMMddhhmmss"));
        // extRefId is added as a numeric JSON property, the epoch milliseconds at build time, not
        // as a string.
        head.addProperty("extRefId", System.currentTimeMillis());
        // The caller's body is nested under "body" as a JSON object, and toString returns the
        // whole head as compact JSON.
        head.add("body", body);
        return head.toString();
    }

    /**
     * Sends the request text to the signing service and returns the signature string it sends
     * back. Any failure, including a network, encoding or parse error, comes out as an
     * EBServiceException.
     */
    public static String sign(String reqstMsg)
            throws EBServiceException {
        try {

            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();

            String bankLogin = EBContext.getContext().getBankLoginID();

            XibDcCommConfig xibDcCommConfig =
                    EBConfigBuilder.getInstance().buildConfig(XibDcCommConfig.class, bankLogin);
            String charsetName = xibDcCommConfig.getCharset();
            // Content-Length is worked out from the byte count in the configured charset, so
            // multi-byte characters count more than once. For example, two GBK Chinese characters
            // are 4 bytes.
            byte[] bytes = reqstMsg.getBytes(charsetName);
            // Headers are set on the shared factory before the connection is created from it.
            factory.setHttpHeader("Content-Length", bytes.length + "");
            factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0;application/json;charset=GBK");
            IConnection signConn = factory.createSignConnection();
            signConn.openConnection();
            try (
                    OutputStream os = signConn.getOutputStream();
            ) {
                // The full request is written and flushed before the input stream is opened. The
                // output stream stays open until the reply has been read, because its try block
                // encloses the read.
                sendFully(os, reqstMsg);
                try (
                    InputStream is = signConn.getInputStream();
                ) {
                    String signResult = IOUtils.readFully(is);
                    return parseSignRspMsg(signResult);
                }
            }
        } catch (Throwable t) {
            logger.error("签名失败：", t);
            // Service exceptions thrown inside, such as the parse errors, are rethrown unchanged
            // so that their specific message is kept. Anything else is wrapped with a generic
            // signing-failed message.
            if (t instanceof EBServiceException) {
                throw (EBServiceException) t;
            } else {
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("签名失败", "XiB_Packer_0", "ebg-receipt-banks-xib-dc", new Object[0]),
                        t);
            }
        }
    }

    /**
     * Expects XML shaped like root/head/result and root/body/sign. Each missing or empty part
     * raises a service exception.
     */
    private static String parseSignRspMsg(String signRspMsg)
            throws EBServiceException {
        if (EBGStringUtils.isEmpty(signRspMsg)) {
            EBServiceException ex =
                    EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容为空", "XiB_Packer_1", "ebg-receipt-banks-xib-dc", new Object[0]));
            throw ex;
        }
        Element root = JDomUtils.string2Root(signRspMsg, "UTF-8");
        if (root.getChild("head") == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有head节点", "XiB_Packer_2", "ebg-receipt-banks-xib-dc", new Object[0]));
        }
        String retult = root.getChild("head").getChildText("result");
        //返回失败
        if ("1".equals(retult)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,返回结果为0", "XiB_Packer_3", "ebg-receipt-banks-xib-dc", new Object[0]));
        }
        Element body = root.getChild("body");
        if (body == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有body节点", "XiB_Packer_4", "ebg-receipt-banks-xib-dc", new Object[0]));
        }
        Element sign = body.getChild("sign");
        if (sign == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有sign节点", "XiB_Packer_5", "ebg-receipt-banks-xib-dc", new Object[0]));
        }
        // The text is trimmed, so a sign element holding only whitespace is rejected like a
        // missing one.
        String signed = sign.getTextTrim();
        if (EBGStringUtils.isEmpty(signed)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有sign节点", "XiB_Packer_5", "ebg-receipt-banks-xib-dc", new Object[0]));
        }
        logger.info("签名成功");
        return signed;
    }

    /**
     * Writes the string as GBK and converts any error, including a null string, into a service
     * exception.
     */
    public static void sendFully(OutputStream os, String str)
            throws EBServiceException {
        try {
            write(str, os, "gbk");
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * Rejects null before encoding. The whole string is encoded in one call, written at once and
     * then flushed, so nothing is left buffered before the caller reads the reply.
     */
    private static void write(String data, OutputStream output, String charsetName)
            throws EBServiceException {
        if (data == null) {
            EBServiceException ex =
                    EBExceiptionUtil.serviceException(ResManager.loadKDString("要发送的内容为null! ", "XiB_Packer_6", "ebg-receipt-banks-xib-dc", new Object[0]));
            throw ex;
        }
        try {
            output.write(data.getBytes(charsetName));
            output.flush();
        } catch (UnsupportedEncodingException ex) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的字符集%s", "XiB_Packer_9", "ebg-receipt-banks-xib-dc", new Object[0]), charsetName), ex);
        } catch (IOException ex) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("写入流失败", "XiB_Packer_8", "ebg-receipt-banks-xib-dc", new Object[0]), ex);
        }
    }

}
