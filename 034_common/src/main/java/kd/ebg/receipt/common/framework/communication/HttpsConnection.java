/*
 * HTTPS counterpart of HttpConnection. It stores the settings, builds an HttpsClient in
 * openConnection, and delegates streams, response code and closing to that client. Those calls
 * therefore require openConnection first, because httpsClient is null until then.
 */
package kd.ebg.receipt.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.communication.protocol.HttpsClient;

/**
 * Https连接
 */
public class HttpsConnection implements IConnection {

    public static final String REQUEST_METHOD_POST = "POST";
    public static final String REQUEST_METHOD = "Request Method";


    private HttpsClient httpsClient;

    private String host;
    private int port;
    private String uri;
    private Map<String, String> header;
    private int timeout;
    private String method;

    /**
     * ConnectionFactory uses this constructor, so its HTTPS connections always use POST.
     */
    public HttpsConnection(String host, int port, String uri, Map<String, String> header, int timeout) {
        this(host, port, uri, header, timeout, REQUEST_METHOD_POST);
    }

    public HttpsConnection(String host, int port, String uri, Map<String, String> header, int timeout, String method) {
        this.host = host;
        this.port = port;
        this.uri = uri;
        // The header map is kept by reference, not copied.
        this.header = header;
        this.timeout = timeout;
        this.method = method;
    }

    @Override
    public void openConnection() throws IOException {

        httpsClient = new HttpsClient(host, port, uri, header, timeout, method);

    }

    @Override
    public InputStream getInputStream() throws IOException {
        return httpsClient.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return httpsClient.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return httpsClient.getResponseCode();
    }

    @Override
    public void closeConnection() {
        httpsClient.closeConnection();
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(host).append(":").append(port);
        if (!StringUtils.isEmpty(uri)) {
            if (uri.startsWith("/"))
                sb.append(uri);
            else
                sb.append('/').append(uri);
        }
        return sb.toString();
    }
}
