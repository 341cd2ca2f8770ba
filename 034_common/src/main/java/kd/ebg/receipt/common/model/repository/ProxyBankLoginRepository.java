/*
 * Loads the bank-login records of one custom id from aqap_proxy_bank_login and turns each stored
 * row into a ProxyBankLogin.
 */
package kd.ebg.receipt.common.model.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.model.ProxyBankLogin;

import org.springframework.stereotype.Component;

@Component
public class ProxyBankLoginRepository {

    private static final String entity = "aqap_proxy_bank_login";
    /**
     * These are the columns loaded by findByKey_CustomId. The mapping copies bank_name,
     * bank_version and bank_login_id.
     */
    private static final String properties = "bank_login_id,custom_id,insert_time,bank_name,bank_version";



    /**
     * Produces one ProxyBankLogin per matching row in load order. The list is empty when nothing
     * matches.
     */
    public List<ProxyBankLogin> findByKey_CustomId(String customID) {
        List<ProxyBankLogin> proxyBankLogins = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=?", customID);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entity, properties, filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            ProxyBankLogin proxyBankLogin = new ProxyBankLogin();
            proxyBankLogin.setBankName(dynamicObject.getString("bank_name"));
            proxyBankLogin.setBankVersionId(dynamicObject.getString("bank_version"));
            proxyBankLogin.setBankLoginId(dynamicObject.getString("bank_login_id"));
            // The filter guarantees each row's custom_id equals the argument, so the argument is
            // reused instead of reading the column.
            proxyBankLogin.setCustomId(customID);
            proxyBankLogins.add(proxyBankLogin);
        }
        return proxyBankLogins;
    }
}
