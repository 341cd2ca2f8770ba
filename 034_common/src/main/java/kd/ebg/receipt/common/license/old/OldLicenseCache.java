/*
 * Supplies a TenantInfo for the current request and caches it as fastjson text in CosmicCache
 * under a per-account key. getTenant builds on a miss and otherwise reuses the cached text, while
 * refreshTenant always rebuilds and overwrites. A build reads the tenant's license file for the
 * total and expiry. It then counts one used license for each LicenseDetail row that the detail
 * service returns for the tenant id.
 */
package kd.ebg.receipt.common.license.old;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.services.LicenseDetailService;
import kd.ebg.receipt.common.license.TenantInfo;
import kd.ebg.receipt.common.model.LicenseDetail;
import kd.ebg.receipt.common.model.LicenseFile;
import kd.ebg.receipt.common.model.repository.LicenseFileRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class OldLicenseCache {
    public static TenantInfo getTenant() {
        String cacheKey = getCacheKey();
        String value = CosmicCache.get(cacheKey);
        TenantInfo tenant;
        if (StringUtils.isEmpty(value)) {
            tenant = createTenant();
            CosmicCache.put(cacheKey, JSONObject.toJSONString(tenant));
        } else {
            // The cached text is bound back through the no-arg constructor and setters, and
            // nothing is recounted until refreshTenant runs or the entry is gone.
            tenant = JSONObject.parseObject(value, TenantInfo.class);
        }
        return tenant;
    }

    private static TenantInfo createTenant() {
        RequestContext current = RequestContext.get();
        List<LicenseDetail> lists = loadBankLoginInfoExcludeNote(current);
        String tenantId = current.getTenantId();
        LicenseFileRepository licenseFileRepository = SpringContextUtil.getBean(LicenseFileRepository.class);
        LicenseFile licenseFile = licenseFileRepository.findByCustomId(tenantId);
        TenantInfo tenant = new TenantInfo();
        // With no license file, total, unused and expiry keep the no-arg defaults, and the loop
        // below still counts the details.
        if (licenseFile != null) {
            // getLicenseCount returns an Integer that is unboxed into the int setters, so a null
            // count throws NullPointerException.
            tenant.setTotalLicenseCount(licenseFile.getLicenseCount());
            tenant.setUnusedLicenseCount(licenseFile.getLicenseCount());
            tenant.setExpiredDate(licenseFile.getExpireTime().toString());
        }
        // Each detail row takes one license: with a total of 5 and 3 rows, used ends at 3 and
        // unused at 2.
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
        TenantInfo tenant = createTenant();
        CosmicCache.put(getCacheKey(), JSONObject.toJSONString(tenant));
        return tenant;
    }

    /**
     * Keyed by account id, while the license data inside is looked up by tenant id.
     */
    public static String getCacheKey() {
        String accountId = RequestContext.get().getAccountId();
        return "eb_old_license_" + accountId;
    }
}
