/*
 * A certificate-based authentication record for a customer, filled through setters.
 */
package kd.ebg.receipt.common.model;

import java.time.LocalDateTime;

/**
 * 客户认证信息（CA 证书）：客户、证书名、主题、组织、base64 公钥、到期时间和状态。
 */
public class TenantAuth {

    private String customID;
    private String certificateName;
    private String commonName;
    private String organization;
    /**
     * Stored in text form, unlike the byte array in CustomerInfo, and nothing here decodes it.
     */
    private String publicKey;
    /**
     * Set and read as given, and nothing here compares it with the current time.
     */
    private LocalDateTime expireTime;
    /**
     * A primitive int, so an unset status reads as 0. Its values have no meaning defined here.
     */
    private int status;

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public void setCertificateName(String certificateName) {
        this.certificateName = certificateName;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
