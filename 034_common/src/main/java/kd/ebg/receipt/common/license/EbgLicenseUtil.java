/*
 * Decides whether a tenant may use a bank-enterprise business, returning null to allow it or a
 * localized message to refuse it. checkLicenseValid takes the old path when a stored license file
 * exists for the customer, and the new path otherwise. Both paths read a cached TenantInfo
 * (OldLicenseCache or LicenseCache) and reject a zero total, expiry and over-occupied counts. If
 * the module has no usage record yet for this bank version and customer, they refresh the cache,
 * require a free license, save a LicenseDetail under a distributed lock and refresh again. Module
 * code and name come from the sub-business type via EbgLicenseModuleEnum.
 */
package kd.ebg.receipt.common.license;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.url.UrlService;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.LicenseDetailService;
import kd.ebg.receipt.common.license.old.OldLicenseCache;
import kd.ebg.receipt.common.model.LicenseDetail;
import kd.ebg.receipt.common.model.LicenseFile;
import kd.ebg.receipt.common.model.repository.LicenseFileRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Description 银企直联许可工具类
 */
public class EbgLicenseUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(EbgLicenseUtil.class);

    public static final String LICENSE_EBG_GROUP_ID = "523";
    private static final String CHECK_LICENSE = "checkLicense";
    //是否校验许可 默认true生产环境下始终都应该设为true.开发测试环境时可设置为false 跳过许可校验
    private static boolean isCheckLicense = Boolean.parseBoolean(System.getProperty(CHECK_LICENSE, "true"));
    /**
     * Resolved once during class initialization and returned unchanged by every later zero-count
     * rejection in checkNewLicense.
     */
    private static final String LICENSE_COUNT_ZERO = getLICENSE_COUNT_ZERO();

    private static String getLICENSE_COUNT_ZERO() {
        return ResManager.loadKDString("检测到平台返回的银企服务分组数量为0，请确认许可上传后，再点击查询与支付-许可信息页面的同步许可按钮", "EbgLicenseUtil_0", "ebg-receipt-common");
    }

    /**
     * 判断是否 需要许可系统 的环境
     *
     * @return true需要许可系统的环境; false不需要
     */
    public static boolean isNeedLicenseEnv() {
        // Matches by substring on the current domain context URL, so any URL containing one of the
        // listed hosts or the text localhost counts.
        String clientUrl = UrlService.getDomainContextUrl();
        if (clientUrl.contains("https://feature.vendor.example:1024") || clientUrl.contains("https://feature.vendor.example:1026")) {
            return true;
        } else if (clientUrl.contains("https://feature.vendor.example:2019")) {
            return true;
        } else if(clientUrl.contains("localhost")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * 许可校验 支持两种 ①传统设备证书 ②标准模式
     *
     * @param customId    租户id
     * @param subBizType  银企子业务类型
     * @param bankLoginId 银企登录id
     * @return 校验失败的提示信息，通过时为null
     */
    public static String checkLicenseValid(String customId, String subBizType, String bankLoginId) {
        // A true result here makes the whole check pass without reading any license data.
        if (isNeedLicenseEnv()) { //仅指定非许可系统的环境进行校验
            return null;
        }
        if (!isCheckLicense) {
            return null;
        }
        //存在旧许可文件时按旧标准校验，否则用新标准校验
        LicenseFileRepository licenseFileRepository = SpringContextUtil.getBean(LicenseFileRepository.class);
        // The presence of a stored license file alone selects the old rules; its content is not
        // read here.
        LicenseFile licenseFile = licenseFileRepository.findByCustomId(customId);
        if (licenseFile != null) {
            return checkOldLicense(customId, subBizType, bankLoginId);
        }
        return checkNewLicense(customId, subBizType, bankLoginId);
    }

    private static String checkOldLicense(String customId, String subBizType, String bankLoginId) {
        TenantInfo tenant = OldLicenseCache.getTenant();
        int totalLicenseCount = tenant.getTotalLicenseCount();
        if (totalLicenseCount == 0) {
            return ResManager.loadKDString("检测到4.0银企云分组数量为0，请确认许可上传后重试", "EbgLicenseUtil_1", "ebg-receipt-common");
        }

        String expiredDate = tenant.getExpiredDate();
        // LocalDateTime.parse needs ISO-8601 date-time text with a time part; the check fails only
        // once the current moment is strictly after that instant.
        if (LocalDateTime.now().compareTo(LocalDateTime.parse(expiredDate)) > 0) {
            return ResManager.loadKDString("银企云4.0许可已过期,请重新上传", "EbgLicenseUtil_2", "ebg-receipt-common");
        }
        //银企模块对应的中文名字
        String moduleName = getModuleName(subBizType);
        //银企模块编码
        String moduleCode = getModuleCode(subBizType);
        int unusedLicenseCount = tenant.getUnusedLicenseCount();
        if (unusedLicenseCount < 0) {
            return ResManager.loadKDString("银企接口4.0许可分组数量小于已占用许可数量，无法进行当前业务，请在银企云4.0许可信息中查看详情", "EbgLicenseUtil_3", "ebg-receipt-common");
        }
        LicenseDetailService licenseDetailService = LicenseDetailService.getInstance();
        EBContext context = EBContext.getContext();
        String bankVersionID = context.getBankVersionID();
        //查询对应模块是否有请求记录
        boolean moduleExist = licenseDetailService.isModuleExist(moduleCode,bankVersionID, customId);
        if (moduleExist) {
            //有，认为已经占用了许可
        } else {
            //没有，占用新的许可
            OldLicenseCache.refreshTenant();
            if (OldLicenseCache.getTenant().getUnusedLicenseCount() < 1) {
                return ResManager.loadKDString("银企接口许可数量不足，无法进行当前业务，请在银企云4.0许可信息中查看详情", "EbgLicenseUtil_4", "ebg-receipt-common");
            }
            LicenseDetail licenseDetail = new LicenseDetail();
            licenseDetail.setCustomId(customId);
            licenseDetail.setModuleName(moduleName);
            licenseDetail.setModuleCode(moduleCode);
            licenseDetail.setBankLoginId(bankLoginId);
            licenseDetail.setBankVersion(bankVersionID);
            String userId = RequestContext.get().getUserId();
            licenseDetail.setCreatorid(userId);
            // The lock key comes from getCacheKey, which reads customer and bank version from
            // EBContext rather than from the parameters.
            DLock lock = DLock.create(getCacheKey(), ResManager.loadKDString("许可保存分布式锁", "EbgLicenseUtil_5", "ebg-receipt-common"));
            try {
                // tryLock does not wait: when another holder has the lock, nothing is saved and
                // the method still returns null, and an exception during the save is only logged.
                if (lock.tryLock()) {
                    logger.info("线程:{}成功获取锁，开始保存许可占用", Thread.currentThread().getName());
                    licenseDetailService.saveLicenseInfo(licenseDetail);
                }
            } catch (Exception e) {
                logger.error("许可占用保存失败", e);
            } finally {
                lock.unlock();
            }
            // Rebuilding the cache afterwards lets the new record count as used in the next check.
            OldLicenseCache.refreshTenant();
        }
        return null;
    }

    //许可保存分布式锁的key
    private static String getCacheKey() {
        EBContext context = EBContext.getContext();
        String customID = context.getCustomID();
        String bankVersionID = context.getBankVersionID();
        // The module part is always the receipt code, whatever module is being taken; e.g.
        // customer c1 with bank version V gives eb_c1_V_EBG_RECEIPT.
        return "eb_" + customID + "_" + bankVersionID + "_" + EbgLicenseModuleEnum.RECEIPT.getModuleCode();
    }

    private static String checkNewLicense(String customId, String subBizType, String bankLoginId) {
        TenantInfo tenant = LicenseCache.getTenant();

        int totalLicenseCount = tenant.getTotalLicenseCount();
        if (totalLicenseCount == 0) {
            return LICENSE_COUNT_ZERO;
        }

        LocalDate deadline = tenant.getDeadline();
        // Compares calendar days only, so the deadline day itself still passes and the check fails
        // from the next day.
        if (LocalDate.now().compareTo(deadline) > 0) {
            return ResManager.loadKDString("检测到平台返回的银企接口许可已过期,请重新上传后再次同步许可", "EbgLicenseUtil_6", "ebg-receipt-common");
        }

        int unusedLicenseCount = tenant.getUnusedLicenseCount();
        // A negative value means more licenses are recorded as used than the group holds, and it
        // blocks even modules that already hold one because it runs before the usage lookup.
        if (unusedLicenseCount < 0) {
            return ResManager.loadKDString("银企接口的许可分组数量小于已占用许可数量，无法进行当前业务，请在许可信息中查看详情", "EbgLicenseUtil_7", "ebg-receipt-common");
        }

        //银企模块对应的中文名字
        String moduleName = getModuleName(subBizType);
        //银企模块编码
        String moduleCode = getModuleCode(subBizType);
        EBContext context = EBContext.getContext();
        String bankVersionID = context.getBankVersionID();
        LicenseDetailService licenseDetailService = LicenseDetailService.getInstance();
        boolean moduleExist = licenseDetailService.isModuleExist(moduleCode, bankVersionID, customId);
        if (moduleExist) {
            //有，认为已经占用了许可
        } else {
            // LicenseCache.refreshTenant asks LicenseTask to re-query the platform before the
            // cache is rebuilt, so the count below reflects the latest total and records.
            LicenseCache.refreshTenant();
            if (LicenseCache.getTenant().getUnusedLicenseCount() < 1) {
                return ResManager.loadKDString("银企接口许可数量不足，无法进行当前业务，请在许可信息中查看详情", "EbgLicenseUtil_8", "ebg-receipt-common");
            }
            LicenseDetail licenseDetail = new LicenseDetail();
            licenseDetail.setCustomId(customId);
            licenseDetail.setModuleName(moduleName);
            licenseDetail.setModuleCode(moduleCode);
            licenseDetail.setBankLoginId(bankLoginId);
            licenseDetail.setBankVersion(bankVersionID);
            String userId = RequestContext.get().getUserId();
            licenseDetail.setCreatorid(userId);
            DLock lock = DLock.create(getCacheKey(), ResManager.loadKDString("许可保存分布式锁", "EbgLicenseUtil_5", "ebg-receipt-common"));
            try {
                if (lock.tryLock()) {
                    logger.info("线程:{}成功获取锁，开始保存许可占用", Thread.currentThread().getName());
                    licenseDetailService.saveLicenseInfo(licenseDetail);
                }
            } catch (Exception e) {
                logger.error("许可占用保存失败", e);
            } finally {
                lock.unlock();
            }
            LicenseCache.refreshTenant();
        }
        return null;
    }

    private static String getModuleCode(String subBizType) {
        //默认银企查询支付，回单业务为银企回单
        String moduleCode = EbgLicenseModuleEnum.PAY.getModuleCode();
        if ("receipt".equalsIgnoreCase(subBizType)) {
            moduleCode = EbgLicenseModuleEnum.RECEIPT.getModuleCode();
        }

        return moduleCode;
    }

    private static String getModuleName(String subBizType) {
        //默认银企查询支付，回单业务为银企回单
        String moduleName = EbgLicenseModuleEnum.PAY.getModuleName();
        if ("receipt".equalsIgnoreCase(subBizType)) {
            moduleName = EbgLicenseModuleEnum.RECEIPT.getModuleName();
        }

        return moduleName;
    }

}
