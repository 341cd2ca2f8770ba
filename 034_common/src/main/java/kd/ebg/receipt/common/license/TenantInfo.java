/*
 * Holds one tenant's license snapshot: grouping labels, the licensed total, used and unused
 * counts, the expiry as text and as a LocalDate, and the LicenseDetail rows behind the used count.
 * The task constructor fills everything from a LicenseTask. The no-arg constructor sets only the
 * labels and leaves the rest for setters, as OldLicenseCache does and as fastjson binding needs.
 * deductLicense moves one license from unused to used, and the count setters overwrite either
 * figure directly.
 */
package kd.ebg.receipt.common.license;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.model.LicenseDetail;

public class TenantInfo {
    private String id;
    private String groupNumber;
    private String groupName;
    private String calcType;
    private String fileType;
    private String region;
    private String expiredDate;
    private String licenseVersion;
    private int totalLicenseCount;
    private int usedLicenseCount;
    private int unusedLicenseCount;
    private LocalDate deadline;
    private List<LicenseDetail> infos;

    /**
     * Sets only the group number and localized labels; id, expiry, deadline, file type and version
     * stay null and every count stays zero.
     */
    public TenantInfo() {
        this.groupNumber = "PRO_EBG";
        this.groupName = ResManager.loadKDString("银企云分组", "TenantInfo_0", "ebg-receipt-common", new Object[0]);
        this.calcType = ResManager.loadKDString("特性", "TenantInfo_1", "ebg-receipt-common", new Object[0]);
        this.region = ResManager.loadKDString("银企云", "TenantInfo_2", "ebg-receipt-common", new Object[0]);
    }

    public TenantInfo(LicenseTask task) {
        this.id = task.getTenantId();
        this.groupNumber = "PRO_EBG";
        // Group name and region use different resource keys here than in the no-arg constructor.
        this.groupName = ResManager.loadKDString("银企服务分组", "TenantInfo_3", "ebg-receipt-common", new Object[0]);
        this.calcType = ResManager.loadKDString("特性", "TenantInfo_1", "ebg-receipt-common", new Object[0]);
        this.expiredDate = task.getExpiredDate();
        // deadline is derived only here and needs year-month-day text, otherwise
        // DateTimeParseException is thrown; setExpiredDate later leaves it untouched.
        this.deadline = LocalDate.parse(task.getExpiredDate(), DateTimeFormatter.ISO_LOCAL_DATE);
        this.fileType = task.getFileType();
        this.region = ResManager.loadKDString("银企服务云", "TenantInfo_4", "ebg-receipt-common", new Object[0]);
        this.licenseVersion = task.getVersion();
        // Total and unused both start at the task's count, so a count of 10 reads 10 total, 0 used
        // and 10 unused.
        this.totalLicenseCount = this.unusedLicenseCount = task.getLicenseCount();
        this.usedLicenseCount = 0;
    }

    /**
     * Returns the used count after the move: from 9 unused and 1 used, one call gives 8 and 2 and
     * returns 2.
     */
    public int deductLicense() {
        --this.unusedLicenseCount;
        return ++this.usedLicenseCount;
    }

    public String getId() {
        return this.id;
    }

    public String getGroupNumber() {
        return this.groupNumber;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getCalcType() {
        return this.calcType;
    }

    public String getFileType() {
        return this.fileType;
    }

    public String getRegion() {
        return this.region;
    }

    public String getExpiredDate() {
        return this.expiredDate;
    }

    public String getLicenseVersion() {
        return this.licenseVersion;
    }

    public int getTotalLicenseCount() {
        return this.totalLicenseCount;
    }

    public void setUsedLicenseCount(int usedLicenseCount) {
        this.usedLicenseCount = usedLicenseCount;
    }

    public int getUsedLicenseCount() {
        return this.usedLicenseCount;
    }

    public int getUnusedLicenseCount() {
        return this.unusedLicenseCount;
    }

    public LocalDate getDeadline() {
        return this.deadline;
    }

    public List<LicenseDetail> getInfos() {
        return this.infos;
    }

    public void setInfos(List<LicenseDetail> infos) {
        this.infos = infos;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setTotalLicenseCount(int totalLicenseCount) {
        this.totalLicenseCount = totalLicenseCount;
    }

    public void setUnusedLicenseCount(int unusedLicenseCount) {
        this.unusedLicenseCount = unusedLicenseCount;
    }
}
