/*
 * Reads CA certificates (rows of type CA_CER) from the aqap_bd_cert entity and maps each row to a
 * TenantAuth. findAll covers every tenant, while findByCustomID adds a custom id condition. Both
 * build their objects the same way: the name, organization and public key come from columns, the
 * common name is empty, the status is 1, and the expiry is parsed with the shared formatter.
 */
package kd.ebg.receipt.common.model.repository;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.model.TenantAuth;
import kd.ebg.receipt.common.model.constant.CertType;

import org.springframework.stereotype.Component;

@Component
public class TenantAuthRepository {
    /**
     * UserCertRepository uses this same entity for bank-login certificates; the type condition in
     * each query keeps the two kinds apart.
     */
    private String ENTITY = "aqap_bd_cert";

    private String SELECT_PROPERTIES = "file_name, organization, bank_config_value_tag, expire_time, custom_id, alert_day, is_alert";

    /**
     * DateTimeFormatter is immutable, so one instance serves every call. It expects text like
     * "2099-12-31 00:00:00.0", with exactly one fractional digit.
     */
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");

    public List<TenantAuth> findAll(){
        List<TenantAuth> authList = new ArrayList<TenantAuth>(1);
        // The filter is on type only, so the result holds the CA certificates of every tenant.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY,SELECT_PROPERTIES,new QFilter[]{new QFilter("type","=", CertType.CA_CER.getType())});

        if(dynamicObjects!=null){
            for (int i = 0; i < dynamicObjects.length; i++) {
                TenantAuth tenantAuth = new TenantAuth();
                tenantAuth.setCertificateName(dynamicObjects[i].getString("file_name"));
                tenantAuth.setCommonName("");
                // Because findAll mixes tenants, the custom id is read from each row.
                tenantAuth.setCustomID(dynamicObjects[i].getString("custom_id"));
                tenantAuth.setOrganization(dynamicObjects[i].getString("organization"));
                tenantAuth.setPublicKey(dynamicObjects[i].getString("bank_config_value_tag"));
                // LocalDateTime.parse throws if the stored text does not fit the pattern, which
                // aborts the whole lookup rather than skipping the row.
                tenantAuth.setExpireTime(LocalDateTime.parse(dynamicObjects[i].getString("expire_time"), dtf));
                tenantAuth.setStatus(1);
                authList.add(tenantAuth);
            }

        }

        return authList;
    }

    /**
     * Takes the same path as findAll, but both custom id and type must match, so the argument can
     * be copied into each result.
     */
    public List<TenantAuth> findByCustomID(String customID){
        List<TenantAuth> authList = new ArrayList<TenantAuth>(1);
        QFilter filter = QFilter.of("custom_id=? and type=?",customID,CertType.CA_CER.getType());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY,SELECT_PROPERTIES,filter.toArray());
        if(dynamicObjects!=null){
            for (int i = 0; i < dynamicObjects.length; i++) {
                TenantAuth tenantAuth = new TenantAuth();
                tenantAuth.setCertificateName(dynamicObjects[i].getString("file_name"));
                tenantAuth.setCommonName("");
                tenantAuth.setCustomID(customID);
                tenantAuth.setOrganization(dynamicObjects[i].getString("organization"));
                tenantAuth.setPublicKey(dynamicObjects[i].getString("bank_config_value_tag"));
                tenantAuth.setExpireTime(LocalDateTime.parse(dynamicObjects[i].getString("expire_time"), dtf));
                tenantAuth.setStatus(1);
                authList.add(tenantAuth);
            }

        }
        return authList;
    }
}
