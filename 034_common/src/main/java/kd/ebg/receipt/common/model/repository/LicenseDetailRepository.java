/*
 * Stores and reads license-usage rows in the aqap_license_detail entity. isModuleExist checks for
 * a row by module code, bank version and tenant; save inserts a new row stamped with the current
 * time. The three find methods each build a tenant filter, optionally restricted to or excluding
 * the NOTE module code, and share one private loader that maps rows into LicenseDetail ordered by
 * id.
 */
package kd.ebg.receipt.common.model.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.license.EbgLicenseModuleEnum;
import kd.ebg.receipt.common.model.LicenseDetail;

import org.springframework.stereotype.Component;

/**
 * 许可占用明细：租户的某个银企模块在某个银行版本下占用一个许可
 */
@Component
public class LicenseDetailRepository {

    private static final String ENTITY_NAME = "aqap_license_detail";

    /**
     * The loader reads exactly these columns; a column read in find but missing here would not be
     * loaded.
     */
    private static final String SELECT_PROPERTIES = "id,module_name,module_code,custom_id,bank_version,bank_login_id,"
            + "creatorid,modifierid,createtime,modifytime";

    public boolean isModuleExist(String moduleCode, String bankVersion, String customId) {
        // exists answers without loading the row; save does not check for an existing row itself,
        // so this is the call that tells whether one is already there.
        return QueryServiceHelper.exists(ENTITY_NAME,
                QFilter.of("module_code=? and bank_version=? and custom_id=?", moduleCode, bankVersion, customId).toArray());
    }

    public void save(LicenseDetail licenseDetail) {
        // newDynamicObject creates a fresh row, so each call inserts; no id from licenseDetail is
        // copied.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        // One Date is taken so createtime and modifytime are identical on insert; times already
        // set on licenseDetail are not used.
        Date now = new Date();
        dynamicObject.set("module_name", licenseDetail.getModuleName());
        dynamicObject.set("module_code", licenseDetail.getModuleCode());
        dynamicObject.set("custom_id", licenseDetail.getCustomId());
        dynamicObject.set("bank_version", licenseDetail.getBankVersion());
        dynamicObject.set("bank_login_id", licenseDetail.getBankLoginId());
        dynamicObject.set("creatorid", licenseDetail.getCreatorid());
        dynamicObject.set("modifierid", licenseDetail.getModifierid());
        dynamicObject.set("createtime", now);
        dynamicObject.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 租户的全部许可占用
     */
    public List<LicenseDetail> findLicenseDetailByCustomId(String customId) {
        return find(QFilter.of("custom_id=?", customId));
    }

    /**
     * 租户的电票模块许可占用
     */
    public List<LicenseDetail> findNoteLicenseDetailByCustomId(String customId) {
        // Placeholders bind in order: customId, then the NOTE module code from
        // EbgLicenseModuleEnum.
        return find(QFilter.of("custom_id=? and module_code=?", customId, EbgLicenseModuleEnum.NOTE.getModuleCode()));
    }

    /**
     * 租户除电票模块以外的许可占用
     */
    public List<LicenseDetail> findLicenseDetailByCustomIdExcludeNote(String customId) {
        // module_code<>? keeps rows whose code differs from NOTE, the complement of the previous
        // query for the same tenant.
        return find(QFilter.of("custom_id=? and module_code<>?", customId, EbgLicenseModuleEnum.NOTE.getModuleCode()));
    }

    private List<LicenseDetail> find(QFilter filter) {
        // Sorted by id so every finder returns rows in a stable order; a null result leaves the
        // list empty.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_PROPERTIES, filter.toArray(), "id");
        List<LicenseDetail> details = new ArrayList<>(16);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                LicenseDetail detail = new LicenseDetail();
                // id is read as long, while the other columns, custom_id and creatorid included,
                // are read as strings.
                detail.setId(dynamicObject.getLong("id"));
                detail.setModuleName(dynamicObject.getString("module_name"));
                detail.setModuleCode(dynamicObject.getString("module_code"));
                detail.setCustomId(dynamicObject.getString("custom_id"));
                detail.setBankVersion(dynamicObject.getString("bank_version"));
                detail.setBankLoginId(dynamicObject.getString("bank_login_id"));
                detail.setCreatorid(dynamicObject.getString("creatorid"));
                detail.setModifierid(dynamicObject.getString("modifierid"));
                // createtime and modifytime are converted from Date to LocalDateTime through
                // LocalDateUtil.
                detail.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));
                detail.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));
                details.add(detail);
            }
        }
        return details;
    }
}
