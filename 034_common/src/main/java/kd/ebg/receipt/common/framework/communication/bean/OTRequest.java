/*
 * Holds the fields of a request relayed through a proxy and builds the text that is signed or sent
 * for it. Callers fill the fields through the setters, then getPlainText joins six of them into
 * one string, optionally Base64-encoded. signedData and SignPlainText only carry values that
 * callers set.
 */
package kd.ebg.receipt.common.framework.communication.bean;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class OTRequest implements Serializable {

    EBGLogger log = EBGLogger.getInstance().getLogger(OTRequest.class);

    private String proxyType;
    private String httpMethod;
    private String remoteEncode;
    private String data;
    private String httpHeaders;
    private String remoteURL;
    private String signedData;
    private String SignPlainText;

    /**
     * Concatenates proxyType, remoteURL, httpHeaders, httpMethod, remoteEncode and data in that
     * fixed order with no separator, so any side that rebuilds this text must use the same order;
     * a null field appears as the text "null". Example: "http", "/r", "h", "POST", "UTF-8", "x"
     * give "http/rhPOSTUTF-8x".
     */
    public String getPlainText(int type) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.proxyType).append(this.remoteURL).append(this.httpHeaders).append(this.httpMethod)
                .append(this.remoteEncode).append(this.data);
        try {
            // Type 1 returns the Base64 of the string's bytes in the charset named by
            // remoteEncode; any other type returns the raw concatenation.
            if (1 == type) {
                String content =
                        java.util.Base64.getEncoder().encodeToString(sb.toString().getBytes(this.remoteEncode));
                return content;
            } else {
                return (sb.toString());
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is only logged, and the method then returns null, so callers
            // must handle a null result.
            log.error("getPlainText:{}", e.getMessage());
        }
        return null;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getRemoteEncode() {
        return remoteEncode;
    }

    public void setRemoteEncode(String remoteEncode) {
        this.remoteEncode = remoteEncode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(String httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }

    public String getSignedData() {
        return signedData;
    }

    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }

    public String getSignPlainText() {
        return SignPlainText;
    }

    public void setSignPlainText(String signPlainText) {
        SignPlainText = signPlainText;
    }
}
