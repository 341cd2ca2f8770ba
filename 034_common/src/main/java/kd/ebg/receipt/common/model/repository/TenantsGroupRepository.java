/*
 * A Spring component whose only method returns a new, empty list of tenant groups on every call.
 */
package kd.ebg.receipt.common.model.repository;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.receipt.common.model.TenantGroup;

import org.springframework.stereotype.Component;

@Component
public class TenantsGroupRepository {
    public List<TenantGroup> findAll(){
        List<TenantGroup> tenantGroups = new ArrayList<TenantGroup>(16);
        return tenantGroups;
    }
}
