/*
 * Opens an HttpURLConnection to the front-end host and connects it inside the constructor, so the
 * server must be reachable before an instance exists. The method decides how the address is built:
 * GET takes host as a complete URL, and every other method assembles one from protocol, host, port
 * and uri. After construction the caller writes the body, reads the status code and input stream,
 * and ends with closeConnection; each accessor delegates directly to the connection. The public
 * constructor fixes the protocol to http, while subclasses may pass another through the protected
 * one.
 */
package kd.ebg.receipt.common.framework.communication.protocol;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class HttpClient {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HttpClient.class);

    private HttpURLConnection connection;
    private URL url;

    public HttpClient(String host, int port, String uri, Map<String, String> header, int timeout, String method)
            throws IOException {
        this("http", host, port, uri, header, timeout, method);
    }

    protected HttpClient(String protocol, String host, int port, String uri, Map<String, String> header, int timeout,
            String method) throws IOException {
        // The comparison is case-sensitive, so "get" takes the other branch and is built from host
        // and port; in this branch port and uri are ignored.
        if ("GET".equals(method)) {
            // GET 请求时 host 即为完整的请求地址
            url = new URL(host);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The connect timeout is a fixed 2000 ms, while timeout is in minutes for reads, e.g.
            // 2 gives 120000 ms.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(timeout * 60 * 1000);

            // Each header entry becomes a request property and is logged with the URL; a null map
            // adds none.
            if (Objects.nonNull(header)) {
                logger.info("创建GET请求，请求地址：{}，header参数：{}", host, header.toString());
                header.forEach((String key, String value) -> connection.setRequestProperty(key, value));

            }
            connection.setRequestMethod("GET");
            try {
                connection.connect();
            } catch (IOException e) {
                logger.error("与前置机建立http连接异常，", e);
                throw EBExceiptionUtil
                        .serviceException(String.format(
                                ResManager.loadKDString("与前置机建立http连接异常，%s", "HttpClient_1", "ebg-receipt-common",
                                        new Object[0]), host), e);
            }

        } else {
            // A null or empty uri becomes "", so the URL path ends right after the port.
            if (Strings.isNullOrEmpty(uri)) {
                uri = "";
            }

            // This branch uses the protocol given (plain http for this class); host here is a host
            // name, not a URL.
            url = new URL(protocol, host, port, uri);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            // Only POST enables output, so for other methods getOutputStream cannot be used to
            // write a body.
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
                // This message names host with ":port" appended, while the GET message names only
                // the full URL.
                throw EBExceiptionUtil
                        .serviceException(String.format(
                                ResManager.loadKDString("与前置机建立http连接异常，%s", "HttpClient_1", "ebg-receipt-common",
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
