/*
 * Builds a CustomerInfo from the first TenantAuth certificate record found for a customer ID. Both
 * lookups choose records the same way. When isJDY holds, all records are fetched and the first is
 * used; otherwise the records are found by customer ID. getCustomerInfoByID is the strict form: it
 * throws SecurityUnhandleException when no record exists or the record has expired.
 * getCustomerInfoByCustomID skips the expiry check and returns an unfilled CustomerInfo when
 * nothing matches.
 */
package kd.ebg.receipt.common.front.api.impl.ebimpl;

import java.time.LocalDateTime;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.front.api.biz.ICustomerInfoProvider;
import kd.ebg.receipt.common.front.api.domain.CustomerInfo;
import kd.ebg.receipt.common.model.TenantAuth;
import kd.ebg.receipt.common.model.Tenants;
import kd.ebg.receipt.common.model.repository.TenantAuthRepository;
import kd.ebg.receipt.common.model.repository.TenantRespository;
import kd.ebg.receipt.common.security.exception.SecurityUnhandleException;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.bouncycastle.util.encoders.Base64;

public class DataBaseCustomerInfoProvider implements ICustomerInfoProvider {

    /**
     * This field is set from the Spring context on every isJDY call rather than injected.
     */
    private TenantRespository tenantRespository;

    @Override
    public CustomerInfo getCustomerInfoByID(String customerID) {
        CustomerInfo info = new CustomerInfo();

        TenantAuthRepository authRepository = SpringContextUtil.getBean(TenantAuthRepository.class);
        List<TenantAuth> tenantAuths = null;
        //用户指定的是JDY，直接使用第一套证书，否则按照多客户ID查询
        if (isJDY(customerID)) {
            tenantAuths = authRepository.findAll(); //return first
        } else {
            tenantAuths = authRepository.findByCustomID(customerID);
        }

        if (tenantAuths.size() > 0) {
            TenantAuth tenantAuth = tenantAuths.get(0);
            // The expire time is compared with the server's local time. isBefore is strict, so a
            // record that expires exactly now still passes.
            if (tenantAuth.getExpireTime().isBefore(LocalDateTime.now())) {
                throw new SecurityUnhandleException(ResManager.loadKDString("银企服务云客户认证信息（CA证书）已过期",
                        "DataBaseCustomerInfoProvider_0", "ebg-receipt-common"));
            }

            info.setCustomerID(customerID);
            // The stored public key is Base64 text and is decoded to raw bytes here.
            info.setPublicKey(Base64.decode(tenantAuth.getPublicKey()));

            info.setExpireDate(tenantAuth.getExpireTime());
            info.setCommonName(tenantAuth.getCommonName());
            info.setOrganizationalUnit(tenantAuth.getOrganization());
            return info;
        } else {
            throw new SecurityUnhandleException(ResManager.loadKDString("银企服务云客户认证信息（CA证书）不存在",
                    "DataBaseCustomerInfoProvider_1", "ebg-receipt-common"));
        }
    }

    public CustomerInfo getCustomerInfoByCustomID(String customerID) {
        CustomerInfo info = new CustomerInfo();

        TenantAuthRepository authRepository = SpringContextUtil.getBean(TenantAuthRepository.class);
        List<TenantAuth> tenantAuths = null;
        //用户指定的是JDY，直接使用第一套证书，否则按照多客户ID查询
        if (isJDY(customerID)) {
            tenantAuths = authRepository.findAll(); //return first
        } else {
            tenantAuths = authRepository.findByCustomID(customerID);
        }
        // There is no expiry check in this method, so an expired certificate is still returned.
        if (tenantAuths.size() > 0) {
            TenantAuth tenantAuth = tenantAuths.get(0);

            info.setCustomerID(customerID);
            info.setPublicKey(Base64.decode(tenantAuth.getPublicKey()));
            info.setExpireDate(tenantAuth.getExpireTime());
            info.setCommonName(tenantAuth.getCommonName());
            info.setOrganizationalUnit(tenantAuth.getOrganization());

        }
        // When no record matches, the caller gets a CustomerInfo whose fields were never set.
        return info;
    }

    //用户指定的是JDY，直接使用第一套证书
    private boolean isJDY(String customerID) {
        tenantRespository = SpringContextUtil.getBean(TenantRespository.class);
        // When a tenant record exists, its business system code alone decides the result. For
        // example, "JDY001" with bizSystem "1" gives false.
        Tenants tenant = tenantRespository.findByCustomNo(customerID);
        if(tenant != null) {
            return "2".equals(tenant.getBizSystem());
        }

        //没有租户信息时，按照客户ID是否以JDY开头来判断
        if (customerID.startsWith("JDY")) {
            return true;
        }else {
            return false;
        }
    }
}
