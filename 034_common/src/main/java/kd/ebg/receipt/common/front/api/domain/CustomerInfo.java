/*
 * A plain holder filled through setters. Of its fields, only publicKey can be read back here, and
 * DefaultEBSecurityProvider passes it to EBSecurityFactory to verify that customer's request
 * signatures.
 */
package kd.ebg.receipt.common.front.api.domain;

import java.time.LocalDateTime;

/**
 * 银企客户认证信息：客户ID、公钥、证书到期时间和证书主题。
 */
public class CustomerInfo {

    private String customerID;
    /**
     * Stored and returned as the same array reference, so changes to the bytes show in this
     * holder.
     */
    private byte[] publicKey;
    private LocalDateTime expireDate;
    private String commonName;
    private String organizationalUnit;

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public void setExpireDate(LocalDateTime expireDate) {
        this.expireDate = expireDate;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

}
