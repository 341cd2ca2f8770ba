/*
 * A plain certificate record in which only customID, fileContent and certPassword have setters.
 */
package kd.ebg.receipt.common.model;

import java.time.LocalDateTime;

/**
 * 证书信息：证书ID、客户、文件名、文件内容（base64 密文）、证书密码、到期时间和到期提醒设置。
 */
public class CertInfo {

    private String certID;
    private String customID;
    private String fileName;
    /**
     * Kept as the text it was given, and nothing here decodes it.
     */
    private String fileContent;
    private String certPassword;
    /**
     * Has no default, so it stays null until set.
     */
    private LocalDateTime expireTime;
    /**
     * Primitives default to false and 0, so an unset record reads as alert off with alertDay 0.
     */
    private boolean alert;
    private int alertDay;

    public String getCertID() {
        return certID;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }

    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public boolean isAlert() {
        return alert;
    }

    public int getAlertDay() {
        return alertDay;
    }

}
