/*
 * Looks up one tenant's license file in the aqap_license_file entity through
 * BusinessDataServiceHelper.loadSingle and maps its id, tenant, upload and expiry times and
 * license count into a LicenseFile.
 */
package kd.ebg.receipt.common.model.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.LicenseFile;

import org.springframework.stereotype.Component;

/**
 * 旧版许可文件：租户上传过旧版许可文件时按旧标准校验许可
 */
@Component
public class LicenseFileRepository {

    private static final String ENTITY_NAME = "aqap_license_file";

    private static final String SELECT_PROPERTIES = "id,custom_id,upload_time,expire_time,license_count";

    /**
     * 租户的许可文件，没有时返回 null
     */
    public LicenseFile findByCustomId(String customId) {
        // The filter matches only on custom_id, and loadSingle returns at most one object for it;
        // callers must check the null result before reading.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, SELECT_PROPERTIES,
                QFilter.of("custom_id=?", customId).toArray());
        if (dynamicObject == null) {
            return null;
        }
        LicenseFile licenseFile = new LicenseFile();
        licenseFile.setId(dynamicObject.getLong("id"));
        licenseFile.setCustomId(dynamicObject.getString("custom_id"));
        // upload_time and expire_time are converted from Date to LocalDateTime; license_count is
        // read as int.
        licenseFile.setUploadTime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("upload_time")));
        licenseFile.setExpireTime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("expire_time")));
        licenseFile.setLicenseCount(dynamicObject.getInt("license_count"));
        return licenseFile;
    }
}
