/*
 * Holds one uploaded license file for a customer: its raw bytes, upload time, expiry and the
 * number of licenses it grants. OldLicenseCache copies the count into a TenantInfo as both total
 * and unused, and the expiry as toString text.
 */
package kd.ebg.receipt.common.model;

import java.io.Serializable;
import java.time.LocalDateTime;

public class LicenseFile implements Serializable {

    private Long id;
    private byte[] fileBytes;
    private LocalDateTime uploadTime;
    private String customId;
    private LocalDateTime expireTime;
    /**
     * Boxed, so a missing count is null, and unboxing it into an int throws.
     */
    private Integer licenseCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this object.
     */
    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

    public LocalDateTime getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(LocalDateTime uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    public Integer getLicenseCount() {
        return licenseCount;
    }

    public void setLicenseCount(Integer licenseCount) {
        this.licenseCount = licenseCount;
    }

}
