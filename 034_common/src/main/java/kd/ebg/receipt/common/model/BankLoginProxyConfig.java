/*
 * A mutable holder of the proxy connection and signing key material for one bank login, with no
 * logic beyond getters and setters. Keys and certificates come in private and public pairs, and
 * each side has its own bytes, alias, secret, certificate ID and cipher version.
 */
package kd.ebg.receipt.common.model;

/**
 * 银行登录的前置代理配置：代理地址端口、客户号以及签名用的私钥/公钥证书（含证书ID、别名、密码和密文版本）。
 */
public class BankLoginProxyConfig {

    private String proxyID;
    private String customerNo;
    private String proxyHost;
    /**
     * The port is kept as text, and nothing here parses it or checks its range.
     */
    private String proxyPort;
    /**
     * The type is free text, with no fixed set of values defined here.
     */
    private String proxyType;
    /**
     * Getters and setters hand out the same array rather than a copy, so a caller that changes the
     * bytes changes this config.
     */
    private byte[] privateKey;
    private byte[] publicKey;
    private String privateKeyAlias;
    private String publicKeyAlias;
    /**
     * Secrets are plain String fields here and are returned as stored.
     */
    private String privateKeySecret;
    private String publicKeySecret;
    private String privateCertID;
    private String publicCertID;
    /**
     * Primitive ints start at 0, so an unset cipher version reads as 0 rather than null.
     */
    private int privateCertCipherVer;
    private int publicCertCipherVer;
    /**
     * The algorithm name is kept as text, and nothing here checks that it names a known signature
     * algorithm.
     */
    private String rsaSignAlgo;

    public String getProxyID() {
        return proxyID;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKeyAlias() {
        return privateKeyAlias;
    }

    public void setPrivateKeyAlias(String privateKeyAlias) {
        this.privateKeyAlias = privateKeyAlias;
    }

    public String getPublicKeyAlias() {
        return publicKeyAlias;
    }

    public void setPublicKeyAlias(String publicKeyAlias) {
        this.publicKeyAlias = publicKeyAlias;
    }

    public String getPrivateKeySecret() {
        return privateKeySecret;
    }

    public void setPrivateKeySecret(String privateKeySecret) {
        this.privateKeySecret = privateKeySecret;
    }

    public String getPublicKeySecret() {
        return publicKeySecret;
    }

    public void setPublicKeySecret(String publicKeySecret) {
        this.publicKeySecret = publicKeySecret;
    }

    public String getPrivateCertID() {
        return privateCertID;
    }

    public void setPrivateCertID(String privateCertID) {
        this.privateCertID = privateCertID;
    }

    public String getPublicCertID() {
        return publicCertID;
    }

    public void setPublicCertID(String publicCertID) {
        this.publicCertID = publicCertID;
    }

    public int getPrivateCertCipherVer() {
        return privateCertCipherVer;
    }

    public void setPrivateCertCipherVer(int privateCertCipherVer) {
        this.privateCertCipherVer = privateCertCipherVer;
    }

    public int getPublicCertCipherVer() {
        return publicCertCipherVer;
    }

    public void setPublicCertCipherVer(int publicCertCipherVer) {
        this.publicCertCipherVer = publicCertCipherVer;
    }

    public String getRsaSignAlgo() {
        return rsaSignAlgo;
    }

    public void setRsaSignAlgo(String rsaSignAlgo) {
        this.rsaSignAlgo = rsaSignAlgo;
    }

}
