/*
 * Holds one tenant's platform license data (version, expiry of the license group, total count,
 * file type) and keeps it fresh on a per-tenant schedule. getTask creates a task on first use,
 * loads the data synchronously, registers it in the static map and schedules a first run after 2
 * minutes. Each run reloads the data, rebuilds the LicenseCache entry when expiry or count
 * changed, and reschedules itself 30 minutes later.
 */
package kd.ebg.receipt.common.license;

import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class LicenseTask implements Runnable {
    private String id = UUID.randomUUID().toString();
    private String tenantId;
    /*csop 上传的版本号 默认为1.0*/
    private String version = "1.0";
    /*许可过期日期*/
    private String expiredDate = "1999-12-31";
    /*可分配的许可数*/
    private int licenseCount = 0;
    /**
     * Kept as the localized placeholder text until the product info map supplies a non-null type.
     */
    private String fileType = ResManager.loadKDString("未知", "LicenseTask_0", "ebg-receipt-common");

    //租户缓存任务
    private static final Map<String, LicenseTask> tasks = new ConcurrentHashMap<>();

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LicenseTask.class);

    private LicenseTask(String tenantId) {
        this.tenantId = tenantId;
    }

    private void submit(String customId, LicenseTask licenseTask, long seconds) {
        ScheduleManager.submitTask(customId, licenseTask, seconds);
    }

    /**
     * 根据租户id获取任务，没有则会创建一个并提交给任务执行器
     *
     * @return 当前租户的许可任务
     */
    public static LicenseTask getTask(boolean getLicenseByValidityTime) {
        //获取租户
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx.getTenantId();
        LicenseTask task = tasks.get(tenantId);
        if (task == null) {
            // The new task loads platform data before it is put in the map, so a task found there
            // has already been refreshed at least once.
            task = new LicenseTask(tenantId);
            task.refreshLicense();
            tasks.put(tenantId, task);
            //2分钟后单次调度
            task.submit(tenantId, task, 2 * 60);
        } else {
            //获取即时的校验信息
            if (getLicenseByValidityTime) {
                // Only an existing task needs this refresh; a new task was already refreshed
                // above.
                task.refreshLicense();
            }
        }
        return task;
    }

    public String getId() {
        return id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getVersion() {
        return version;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public int getLicenseCount() {
        return licenseCount;
    }

    public String getFileType() {
        return fileType;
    }

    public static Map<String, LicenseTask> getTasks() {
        return tasks;
    }

    @Override
    public void run() {
        //检查自己是否已被更换
        if (tasks.get(this.getTenantId()) == this) {
            // Runs only while this instance is still the one registered for its tenant; a replaced
            // task does nothing and is not rescheduled.
            try {
                this.refreshLicense();
                refreshTenant();

            } catch (Exception e) {
                logger.error("刷新银企云许可信息失败", e);
            }
            // Placed after the catch so that a failed refresh still schedules the next run 1800
            // seconds later.
            this.submit(this.getTenantId(), tasks.get(this.getTenantId()), 30 * 60);
        }
    }

    /**
     * 检查许可信息，检查份数，过期日期等是否已更新，如有更新另外重新创建一个租户的加缓存
     */
    private void refreshTenant() {
        TenantInfo tenant = LicenseCache.getTenant();
        // Compares the platform expiry text and total with the cached tenant's values; either
        // difference triggers a rebuild through refreshTenant2, which does not force another
        // platform read because this task was just refreshed.
        if (!expiredDate.equals(tenant.getExpiredDate()) || this.licenseCount != tenant.getTotalLicenseCount()) {
            LicenseCache.refreshTenant2();
        }
    }

    /*更新许可信息，版本，过期日期，份数等*/
    private void refreshLicense() {
        // Version errors are caught inside refreshVersion, but failures in the count or
        // product-info calls propagate to the caller.
        this.refreshVersion();
        this.refreshLicenseCount();
        this.refreshProductInfo();
    }

    /*更新许可类型及过期日期*/
    private void refreshProductInfo() {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        logger.info("LicenseServiceHelper.getProductInfo()返回值: " + productInfo);
        if (productInfo != null) {
            String type = productInfo.get("type");
            if (type != null) {
                this.fileType = type;
            }
        }
        Map<String, Date> groupTimeRange = LicenseServiceHelper.getGroupTimeRange(Long.valueOf(EbgLicenseUtil.LICENSE_EBG_GROUP_ID));
        logger.info("许可分组id:{},通过LicenseServiceHelper.getGroupTimeRange()返回值: {}", EbgLicenseUtil.LICENSE_EBG_GROUP_ID, groupTimeRange);
        if (groupTimeRange != null) {
            Date expireDate = groupTimeRange.get("expireDate");
            if (expireDate != null) {
                // Converted to a local date in the system default zone and stored as ISO text in
                // yyyy-MM-dd form.
                this.expiredDate = expireDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
                logger.info("许可分组id:{} 过期时间为:{}", EbgLicenseUtil.LICENSE_EBG_GROUP_ID, expiredDate);
            }
        }
    }

    /*更新许可份数*/
    private void refreshLicenseCount() {
        String groupId = EbgLicenseUtil.LICENSE_EBG_GROUP_ID;
        if (StringUtils.isEmpty(groupId)) {
            groupId = System.getProperty("ebg_group_id");
        }
        int i = LicenseServiceHelper.getTotalNumber(groupId);
        logger.info("LicenseServiceHelper.getTotalNumber返回值是: " + i);
        // Zero or negative totals leave the previous count in place, which starts at 0 for a new
        // task.
        if (i > 0) {
            this.licenseCount = i;
        }
    }

    /*检查版本*/
    private void refreshVersion() {
        try {
            String s = LicenseServiceHelper.getProductVersion();
            logger.info("LicenseServiceHelper.getProductVersion返回值: " + s);
            if (s != null) {
                version = s;
            }
        } catch (Exception e) {
            logger.error("从平台获取许可版本异常", e);
        }
    }


}
