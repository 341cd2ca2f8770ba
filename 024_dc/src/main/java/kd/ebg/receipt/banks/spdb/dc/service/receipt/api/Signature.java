/*
 * Singleton client of the bisafe signing service. sign returns the signature for the plain text,
 * and validateSignedData returns the plain text recovered from the bank's signed data. Both go
 * through call, which reads the host and port from the SPDB_DC config of the bank login in the
 * current EBContext. That context must therefore be set before either method runs.
 */
package kd.ebg.receipt.banks.spdb.dc.service.receipt.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.spdb.dc.service.receipt.SPDBDCCommConfig;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom.Element;

/**
 * 浦发银行 bisafe 签名服务客户端（biSignIp:biSignPort，HTTP POST，GBK）：
 * <ul>
 * <li>签名：Content-Type {@code INFOSEC_SIGN/1.0}，报文体为签名原文，
 * 响应 {@code <html><head><result>0</result><title>信息</title></head><body><sign>签名数据</sign></body></html>}；</li>
 * <li>验签：Content-Type {@code INFOSEC_VERIFY_SIGN/1.0}，报文体为银行返回的签名数据，
 * 响应 {@code <html><head><result>0</result><title>信息</title></head><body><sic>原文</sic></body></html>}。</li>
 * </ul>
 * result 不为 0 时抛出异常。
 */
public class Signature {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(Signature.class);

    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Used for both connect and read, in milliseconds: 60 × 1000 = 60000.
     */
    private static final int TIMEOUT = 60 * 1000;

    private static final Signature instance = new Signature();

    private Signature() {
    }

    public static Signature getInstance() {
        return instance;
    }

    public String sign(String plain) {
        return call("INFOSEC_SIGN/1.0", plain, "sign");
    }

    /**
     * 验证银行返回的签名数据，返回签名原文
     */
    public String validateSignedData(String signedData) {
        // Trimmed first so that whitespace around the bank's signed data is not sent to the
        // service.
        return call("INFOSEC_VERIFY_SIGN/1.0", signedData.trim(), "sic");
    }

    private String call(String contentType, String data, String resultTag) {
        SPDBDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(SPDBDCCommConfig.class, EBContext.getContext().getBankLoginID());
        String reply;
        try {
            // The request path is the root. Any failure in building the URL, connecting or doing
            // I/O is caught below and rethrown as a service exception.
            URL url = new URL("http", config.getBiSignIp(), config.getBiSignPort(), "/");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Content-Type", contentType);
            // The whole GBK body is written and its stream closed before the reply is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getBytes(GBK));
            }
            try (InputStream in = connection.getInputStream()) {
                reply = new String(in.readAllBytes(), GBK);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("连接bisafe签名服务异常：%s", "Signature_0",
                    "ebg-receipt-banks-spdb-dc", new Object[0]), e.getMessage()), e);
        }
        // Anything before the first "<html" is skipped, such as a leading prefix. If "<html" never
        // appears, the whole reply is parsed.
        int start = reply.indexOf("<html");
        Element root = JDomUtils.string2Root(start < 0 ? reply : reply.substring(start), "GBK");
        Element head = root.getChild("head");
        // A missing head leaves result null, which counts as failure, just like any value other
        // than "0".
        String result = head == null ? null : head.getChildTextTrim("result");
        if (!"0".equals(result)) {
            logger.error("bisafe签名服务返回失败：{}", reply);
            // The message shows the title text, or the raw reply when there is no head.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("bisafe签名服务返回失败：%s", "Signature_1",
                    "ebg-receipt-banks-spdb-dc", new Object[0]), head == null ? reply : head.getChildTextTrim("title")));
        }
        // Returns the text of the sign or sic tag under body. getChildText gives null when that
        // tag is absent.
        return root.getChild("body").getChildText(resultTag);
    }
}
