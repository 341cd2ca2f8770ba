/*
 * A response bean carrying the payload, encryption key, signature and version, plus a response
 * code and message, all through plain accessors.
 */
package kd.ebg.receipt.common.entity.api;

/**
 * 银企业务服务响应：数据、加密密钥、签名、版本、响应码和响应信息。
 */
public class EBServiceResponse {

    private String data;
    private String encryptKey;
    private String signData;
    private String version;
    /**
     * Kept as text. The bean does not define or check the valid codes.
     */
    private String responseCode;
    /**
     * Human-readable text that accompanies responseCode.
     */
    private String responseMsg;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

}
