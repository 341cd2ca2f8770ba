/*
 * Looks up a single tenant row in aqap_bl_tenant by custom id and maps it to a Tenants object,
 * parsing the create and modify timestamps as text in the form yyyy-MM-dd HH:mm:ss.S.
 */
package kd.ebg.receipt.common.model.repository;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.model.Tenants;

import org.springframework.stereotype.Component;

@Component
public class TenantRespository {
    static final String TENANT_ENTITY = "aqap_bl_tenant";
    static final String SELECT_PROPERTIES = "custom_name,phone,email,createtime,modifytime,biz_system,bd_biz_sys";

    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");

    /**
     * Returns null when no row matches. The Tenants created up front is then discarded.
     */
    public Tenants findByCustomNo(String customNo) {
        Tenants tenants = new Tenants();
        QFilter filter = QFilter.of("custom_id=?", customNo);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(TENANT_ENTITY, SELECT_PROPERTIES,filter.toArray());
        if (dynamicObject != null) {
            tenants.setName(dynamicObject.getString("custom_name"));
            tenants.setCustomNo(customNo);
            tenants.setBizSystem(dynamicObject.getString("biz_system"));
            // Both timestamps must fit the dtf pattern, or LocalDateTime.parse throws and no
            // tenant is returned.
            tenants.setInsertTime(LocalDateTime.parse(dynamicObject.getString("createtime"), dtf));
            tenants.setUpdateTime(LocalDateTime.parse(dynamicObject.getString("modifytime"), dtf));

            // The group id is not stored in this entity and is always set to 0.
            tenants.setGroupId(0L);
            tenants.setPhone(dynamicObject.getString("phone"));
            tenants.setEmail(dynamicObject.getString("email"));
            return tenants;
        }
        return null;
    }

}
