/*
 * Caches one TenantInfo per account id, built from the tenant's stored license detail records and
 * the LicenseTask that holds platform license data. createTenant wraps the task in a TenantInfo
 * and calls deductLicense once per record, so each record counts as one used license. getTenant
 * builds on a cache miss without forcing a platform read. refreshTenant forces one through
 * LicenseTask.getTask(true), and refreshTenant2 rebuilds without it.
 */
package kd.ebg.receipt.common.license;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.LicenseDetailService;
import kd.ebg.receipt.common.model.LicenseDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class LicenseCache {


    //租户信息缓存
    private static final Map<String, TenantInfo> tenants = new ConcurrentHashMap<>();

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LicenseCache.class);

    public static TenantInfo getTenant() {
        String accountId = RequestContext.get().getAccountId();
        TenantInfo tenant = tenants.get(accountId);
        if (tenant == null) {
            tenant = createTenant(false);
            tenants.put(accountId, tenant);
        }
        return tenant;
    }

    public static void clear() {
        tenants.clear();
    }

    /**
     * 加载银企登录信息，并同时生成租户许可信息
     *
     * @param getTenantByValidityTime true:获取即时的许可信息。false获取加缓存的许可信息（30分钟刷新）
     */
    private static TenantInfo createTenant(boolean getTenantByValidityTime) {
        RequestContext current = RequestContext.get();
        List<LicenseDetail> lists = loadBankLoginInfoExcludeNote(current);
        TenantInfo tenant = new TenantInfo(LicenseTask.getTask(getTenantByValidityTime));
        // Each pass stores the value deductLicense returns as the used count, so after n records
        // the tenant reflects n deductions.
        lists.forEach(s -> {
            int used = tenant.deductLicense();
            tenant.setUsedLicenseCount(used);
        });
        tenant.setInfos(lists);
        return tenant;
    }

    private static List<LicenseDetail> loadBankLoginInfoExcludeNote(RequestContext current) {
        String tenantId = current.getTenantId();
        LicenseDetailService licenseDetailService = SpringContextUtil.getBean(LicenseDetailService.class);
        List<LicenseDetail> lists = licenseDetailService.findLicenseDetailByCustomIdExcludeNote(tenantId);
        return lists;
    }


    public static TenantInfo refreshTenant() {
        String accountId = RequestContext.get().getAccountId();
        TenantInfo tenant = createTenant(true);
        tenants.put(accountId, tenant);
        return tenant;
    }

    public static TenantInfo refreshTenant2() {
        String accountId = RequestContext.get().getAccountId();
        TenantInfo tenant = createTenant(false);
        tenants.put(accountId, tenant);
        return tenant;
    }
}
