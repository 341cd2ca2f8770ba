/*
 * Keeps a decrypt key per token in CosmicCache under "eb_encryptCache_" plus the token. The bytes
 * are stored as an ISO-8859-1 string and turned back into the same bytes on read.
 */
package kd.ebg.receipt.common.front.api.impl.ebimpl;

import java.nio.charset.StandardCharsets;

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
        // ISO-8859-1 maps each byte to one char, so getDecryptKey gives back the same bytes.
        String value = new String(key, StandardCharsets.ISO_8859_1);
        // putIfAbsent keeps the first key stored for a token. A later store with a different key
        // leaves the old value in place.
        CosmicCache.putIfAbsent("eb_encryptCache_" + token, value);
    }

    @Override
    public byte[] getDecryptKey(String token) {
        String value = CosmicCache.get("eb_encryptCache_" + token);
        // A zero-length key is stored as an empty string, so reading it back gives null rather
        // than an empty array.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }
}
