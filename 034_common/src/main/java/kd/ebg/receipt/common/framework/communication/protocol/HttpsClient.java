/*
 * Only fixes the scheme argument given to HttpClient to "https"; every other argument is handed
 * through unchanged.
 */
package kd.ebg.receipt.common.framework.communication.protocol;

import java.io.IOException;
import java.util.Map;

/**
 * https 通讯客户端，与 HttpClient 用法相同，证书按 JVM 默认信任库校验
 */
public class HttpsClient extends HttpClient {

    public HttpsClient(String host, int port, String uri, Map<String, String> header, int timeout, String method)
            throws IOException {
        super("https", host, port, uri, header, timeout, method);
    }
}
