/*
 * Tells whether a customer's tenant has business system code "2", fetching the tenant repository
 * from the Spring context on each call and returning false when no tenant matches the customer
 * number.
 */
package kd.ebg.receipt.common.framework.services;

import kd.ebg.receipt.common.model.Tenants;
import kd.ebg.receipt.common.model.repository.TenantRespository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Component;

@Component
public class TenantService {

    private TenantRespository tenantRespository;

    public boolean isJDY(String customID) {
        tenantRespository = SpringContextUtil.getBean(TenantRespository.class);
        Tenants tenant = tenantRespository.findByCustomNo(customID);
        if (tenant != null) {
            return "2".equals(tenant.getBizSystem());
        }
        return false;
    }
}
