/*
 * A base bean for the fields shared by interface requests: customer ID, payload, key and algorithm
 * names, signature, token and version. Subclasses add request-specific fields.
 */
package kd.ebg.receipt.common.entity.api;

/**
 * 银企接口请求的公共字段：客户、数据、加密密钥与算法、签名、令牌、版本。
 */
public class EBBaseRequest {

    private String customerID;
    /**
     * Payload text. Whether it is encrypted or signed is decided by the code that reads encryptKey
     * and signData, not here.
     */
    private String data;
    /**
     * Stored beside encryptAlgorithm. The bean does not check that the two agree.
     */
    private String encryptKey;
    private String encryptAlgorithm;
    private String signAlgorithm;
    /**
     * Paired with signAlgorithm, and likewise not checked here.
     */
    private String signData;
    /**
     * Passed through as given. The bean does not validate or expire it.
     */
    private String token;
    private String version;

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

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

    public String getEncryptAlgorithm() {
        return encryptAlgorithm;
    }

    public void setEncryptAlgorithm(String encryptAlgorithm) {
        this.encryptAlgorithm = encryptAlgorithm;
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
