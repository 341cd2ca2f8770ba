package kd.ebg.receipt.common.framework.communication.protocol;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * https 通讯客户端，与 HttpClient 用法相同，证书按 JVM 默认信任库校验
 */
public class HttpsClient {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HttpsClient.class);

    private HttpURLConnection connection;
    private URL url;

    public HttpsClient(String host, int port, String uri, Map<String, String> header, int timeout, String method)
            throws IOException {
        if ("GET".equals(method)) {
            // GET 请求时 host 即为完整的请求地址
            url = new URL(host);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(timeout * 60 * 1000);

            if (Objects.nonNull(header)) {
                logger.info("创建GET请求，请求地址：{}，header参数：{}", host, header.toString());
                header.forEach((String key, String value) -> connection.setRequestProperty(key, value));
            }
            connection.setRequestMethod("GET");
            try {
                connection.connect();
            } catch (IOException e) {
                logger.error("与前置机建立https连接异常，", e);
                throw EBExceiptionUtil
                        .serviceException(String.format(
                                ResManager.loadKDString("与前置机建立https连接异常，%s", "HttpsClient_0", "ebg-receipt-common",
                                        new Object[0]), host), e);
            }
        } else {
            if (Strings.isNullOrEmpty(uri)) {
                uri = "";
            }

            url = new URL("https", host, port, uri);
            connection = (HttpsURLConnection) url.openConnection();

            connection.setDoInput(true);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
            }
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(timeout * 60 * 1000);

            if (Objects.nonNull(header)) {
                header.forEach((String key, String value) -> connection.setRequestProperty(key, value));
            }

            connection.setRequestMethod(method);
            try {
                connection.connect();
            } catch (IOException e) {
                throw EBExceiptionUtil
                        .serviceException(String.format(
                                ResManager.loadKDString("与前置机建立https连接异常，%s", "HttpsClient_0", "ebg-receipt-common",
                                        new Object[0]), host) + ":" + port,
                                e);
            }
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public void closeConnection() {
        connection.disconnect();
    }
}
