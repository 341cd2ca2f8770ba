package kd.ebg.receipt.common.front.api.impl.ebimpl;

import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.front.api.biz.ICustomerEncryptKeyStorage;
import kd.ebg.receipt.common.front.api.boot.utils.StringUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Component;

@Component
public class CachedCustomerEncryptKeyStorage implements ICustomerEncryptKeyStorage {

    public static ICustomerEncryptKeyStorage getInstance() {
        return SpringContextUtil.getBean(CachedCustomerEncryptKeyStorage.class);
    }

    @Override
    public void storeDecryptKey(String token, byte[] key) {
        // Key bytes are stored as a String with the platform charset, so only bytes that survive
        // that round trip come back unchanged from getDecryptKey.
        String value = new String(key);
        // putIfAbsent keeps the first key stored for a token; later calls with the same token do
        // not replace it.
        CosmicCache.putIfAbsent("eb_encryptCache_" + token, value);
    }

    @Override
    public byte[] getDecryptKey(String token) {
        String value = CosmicCache.get("eb_encryptCache_" + token);
        // A missing or empty cached value yields null, not an empty array.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        return value.getBytes();
    }
}
