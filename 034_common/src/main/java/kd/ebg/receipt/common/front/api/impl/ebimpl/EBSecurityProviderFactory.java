/*
 * Spring component that hands out per-customer security objects, kept in two Guava caches keyed by
 * customer ID. getProvider builds a DefaultEBSecurityProvider over the database customer-info
 * provider and this server's key pair from EBKeyProvider. getCustomerPublicKeyEncrypt builds an
 * encrypter over one customer's public key. The static getInstance returns the Spring bean, so all
 * callers share the same caches.
 */
package kd.ebg.receipt.common.front.api.impl.ebimpl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import kd.ebg.receipt.common.cache.CacheProperties;
import kd.ebg.receipt.common.entity.api.EBBaseRequest;
import kd.ebg.receipt.common.front.api.biz.ICustomerInfoProvider;
import kd.ebg.receipt.common.front.api.biz.IEBSecurityProvider;
import kd.ebg.receipt.common.front.api.boot.constant.EBConstants;
import kd.ebg.receipt.common.front.api.domain.CustomerInfo;
import kd.ebg.receipt.common.front.api.impl.defimpl.DefaultEBSecurityProvider;
import kd.ebg.receipt.common.model.Tenants;
import kd.ebg.receipt.common.model.repository.TenantRespository;
import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.security.impl.EBSecurityFactory;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EBSecurityProviderFactory {
    private final Cache<String, IEncrypt> customerPublicKeyEncryptCache;
    private final Cache<String, IEBSecurityProvider> providerCache;
    private ICustomerInfoProvider customerInfoProvider;

    @Autowired
    private EBKeyProvider ebKeyProvider;

    /**
     * Both caches start at capacity 1000 with concurrency level 5. Entries expire the configured
     * public-key expire seconds after they are written, not after their last access, so a changed
     * customer key or server key is picked up once the entry expires.
     */
    public EBSecurityProviderFactory(CacheProperties properties) {
        this.customerInfoProvider = new DataBaseCustomerInfoProvider();
        this.customerPublicKeyEncryptCache = CacheBuilder.newBuilder().initialCapacity(1000).concurrencyLevel(5).expireAfterWrite(properties.getPublicKeyExpire(), TimeUnit.SECONDS).build();
        this.providerCache = CacheBuilder.newBuilder().initialCapacity(1000).concurrencyLevel(5).expireAfterWrite(properties.getPublicKeyExpire(), TimeUnit.SECONDS).build();
    }

    public static EBSecurityProviderFactory getInstance() {
        return SpringContextUtil.getBean(EBSecurityProviderFactory.class);
    }

    /**
     * Looks up the cache by the request's customer ID; on a miss it builds a provider from the
     * same customer-info provider and server key pair used for every customer, then caches it
     * under that ID.
     */
    public IEBSecurityProvider getProvider(EBBaseRequest request) {
        IEBSecurityProvider provider = this.providerCache.getIfPresent(request.getCustomerID());
        if (null == provider) {
            provider = new DefaultEBSecurityProvider(this.customerInfoProvider, this.getEBPrivateKey(), this.getEBPublicKey());
            this.providerCache.put(request.getCustomerID(), provider);
        }

        return provider;
    }

    /**
     * True only for a tenant whose bizSystem equals "2" exactly, case-sensitive here; an unknown
     * customer number gives false, with no prefix fallback.
     */
    private boolean isJDY(String customID) {
        tenantRespository = SpringContextUtil.getBean(TenantRespository.class);
        Tenants tenant = tenantRespository.findByCustomNo(customID);
        if (tenant != null) {
            return "2".equals(tenant.getBizSystem()) ? true : false;
        } else {
            return false;
        }
    }

    private TenantRespository tenantRespository;

    /**
     * Builds an encrypter holding only the customer's public key, with a null private key, for
     * EBConstants.KEY_ENCRYPT_ALGORITHM, and caches it per customer until it expires. The customer
     * info must exist, since its public key is read without a check.
     */
    public IEncrypt getCustomerPublicKeyEncrypt(String customerID) {
        IEncrypt encrypt = this.customerPublicKeyEncryptCache.getIfPresent(customerID);
        if (null == encrypt) {
            CustomerInfo info = this.customerInfoProvider.getCustomerInfoByID(customerID);
            encrypt = EBSecurityFactory.INSTANCE.getEBEncrypt(EBConstants.KEY_ENCRYPT_ALGORITHM, null, info.getPublicKey());

            this.customerPublicKeyEncryptCache.put(customerID, encrypt);
        }

        return encrypt;
    }

    /**
     * Requires EBKeyProvider to have loaded its keys; a null key fails here when getEncoded is
     * called.
     */
    private byte[] getEBPrivateKey() {
        return ebKeyProvider.getPrivateKey().getEncoded();
    }

    private byte[] getEBPublicKey() {
        return ebKeyProvider.getPublicKey().getEncoded();
    }

    /**
     * Built on the first getEBEncrypt call and kept for the bean's lifetime, outside the expiring
     * caches.
     */
    private IEncrypt ebEncrypt;

    public IEncrypt getEBEncrypt() {
        if (null == ebEncrypt) {
            ebEncrypt = getEBEncrypt(EBConstants.KEY_ENCRYPT_ALGORITHM);
        }
        return ebEncrypt;
    }

    /**
     * Holds only the server's private key, with the public key passed as null.
     */
    private IEncrypt getEBEncrypt(String algorithm) {
        IEncrypt encrypt = EBSecurityFactory.INSTANCE.getEBEncrypt(algorithm, this.getEBPrivateKey(), null);
        return encrypt;
    }
}
