/*
 * Records one license use: a module name and code held by a bank login of a customer under a bank
 * version, with creator, modifier and their times. OldLicenseCache counts one used license for
 * each such row it loads for a tenant and keeps the list in TenantInfo infos.
 */
package kd.ebg.receipt.common.model;

import java.time.LocalDateTime;

public class LicenseDetail {

    /**
     * Primitive, so a detail that was never saved reads id 0 rather than null.
     */
    private long id;
    private String creatorid;
    private String modifierid;
    /**
     * LocalDateTime carries no zone, so these times are local to whatever wrote them.
     */
    private LocalDateTime modifytime;
    private LocalDateTime createtime;
    private String moduleName;
    private String moduleCode;
    private String customId;
    private String bankVersion;
    /**
     * Links the row to a bank login; together with customId it matches the fields of a
     * BankLoginKey.
     */
    private String bankLoginId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(String creatorid) {
        this.creatorid = creatorid;
    }

    public String getModifierid() {
        return modifierid;
    }

    public void setModifierid(String modifierid) {
        this.modifierid = modifierid;
    }

    public LocalDateTime getModifytime() {
        return modifytime;
    }

    public void setModifytime(LocalDateTime modifytime) {
        this.modifytime = modifytime;
    }

    public LocalDateTime getCreatetime() {
        return createtime;
    }

    public void setCreatetime(LocalDateTime createtime) {
        this.createtime = createtime;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }
}
