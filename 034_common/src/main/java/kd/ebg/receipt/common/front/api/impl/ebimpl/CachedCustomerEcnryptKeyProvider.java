/*
 * Turns an encrypted customer key field into raw key bytes. The field is decrypted with the
 * IEncrypt from EBSecurityProviderFactory, and the result is Base64-decoded. Spring caches the
 * bytes in "coustomerEcnryptKeyCache", keyed by the field string, so repeated calls with the same
 * field skip decryption.
 */
package kd.ebg.receipt.common.front.api.impl.ebimpl;

import kd.ebg.receipt.common.front.api.biz.ICustomerEncryptKeyProvider;
import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.bouncycastle.util.encoders.Base64;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
@CacheConfig(cacheNames = "coustomerEcnryptKeyCache")
public class CachedCustomerEcnryptKeyProvider implements ICustomerEncryptKeyProvider {

    private byte[] ebPrivateKey;


    public CachedCustomerEcnryptKeyProvider(EBKeyProvider provider) {
        this.ebPrivateKey = provider.getPrivateKey().getEncoded();
    }

    public static ICustomerEncryptKeyProvider getInstance() {
        return SpringContextUtil.getBean(CachedCustomerEcnryptKeyProvider.class);
    }

    @Override
    @Cacheable
    public byte[] getEncryptKey(String encryptKeyField) {
        byte[] encryptKey = null;
        IEncrypt rsaDecrypt = EBSecurityProviderFactory.getInstance().getEBEncrypt();

        byte[] encryptKeyBase64Encode = rsaDecrypt.decrypt(encryptKeyField);
        encryptKey = Base64.decode(encryptKeyBase64Encode);
        return encryptKey;
    }

}
