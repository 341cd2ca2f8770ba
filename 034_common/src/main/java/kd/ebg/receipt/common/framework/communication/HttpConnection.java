/*
 * Plain HTTP implementation of IConnection. The constructors only store the settings, and
 * openConnection builds the HttpClient from them. Streams, response code and closing all delegate
 * to that client, so openConnection must come first; before it, those calls throw a
 * NullPointerException because httpClient is still null.
 */
package kd.ebg.receipt.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.communication.protocol.HttpClient;

/**
 * Http连接
 */
public class HttpConnection implements IConnection {

    public static final String REQUEST_METHOD_POST = "POST";
    public static final String REQUEST_METHOD_GET = "GET";
    /**
     * ConnectionFactory reads this key from its header map to choose the method, then removes it.
     */
    public static final String REQUEST_METHOD = "Request Method";


    private HttpClient httpClient;

    private String host;
    private int port;
    private String uri;
    private Map<String, String> header;
    private int timeout;
    private String method;

    /**
     * Defaults the method to POST.
     */
    public HttpConnection(String host, int port, String uri, Map<String, String> header, int timeout) {
        this(host, port, uri, header, timeout, REQUEST_METHOD_POST);
    }

    public HttpConnection(String host, int port, String uri, Map<String, String> header, int timeout, String method) {
        this.host = host;
        this.port = port;
        this.uri = uri;
        // The map is kept by reference, so changes the caller makes before openConnection reach
        // the client.
        this.header = header;
        this.timeout = timeout;
        this.method = method;
    }

    @Override
    public void openConnection() throws IOException {

        httpClient = new HttpClient(host, port, uri, header, timeout, method);

    }

    @Override
    public InputStream getInputStream() throws IOException {
        return httpClient.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return httpClient.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return httpClient.getResponseCode();
    }

    @Override
    public void closeConnection() {
        httpClient.closeConnection();
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(host).append(":").append(port);
        if (!StringUtils.isEmpty(uri)) {
            if (uri.startsWith("/"))
                sb.append(uri);
            else
                sb.append('/').append(uri);
        }
        return sb.toString();
    }
}
