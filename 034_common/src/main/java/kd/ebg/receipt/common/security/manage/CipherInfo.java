/*
 * Holds the parts of a stored cipher value as AESCipherSecurity.getCipherInfo splits it: the
 * version and the Base64 text. fileBytes is not filled by that method and holds only what a caller
 * sets.
 */
package kd.ebg.receipt.common.security.manage;

/**
 * 存储密文的解析结果：密文版本（0 为旧版本）、base64 密文和解密用的字节。
 */
public class CipherInfo {

    private int cipherVersion;
    private String cipherData;
    private byte[] fileBytes;

    public int getCipherVersion() {
        return cipherVersion;
    }

    public void setCipherVersion(int cipherVersion) {
        this.cipherVersion = cipherVersion;
    }

    public String getCipherData() {
        return cipherData;
    }

    public void setCipherData(String cipherData) {
        this.cipherData = cipherData;
    }

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

}
