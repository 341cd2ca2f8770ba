/*
 * Spring bean that exposes selected cache settings from EBServiceProperties to callers.
 */
package kd.ebg.receipt.common.cache;

import kd.ebg.receipt.common.core.properties.EBServiceProperties;

import org.springframework.stereotype.Component;

/**
 * 缓存相关配置，取自 EBServiceProperties（ebservice.*）。
 */
@Component
public class CacheProperties {

    /**
     * Injected through the constructor. The getter reads from it on each call rather than keeping
     * its own copy.
     */
    private final EBServiceProperties serviceProperties;

    public CacheProperties(EBServiceProperties serviceProperties) {
        this.serviceProperties = serviceProperties;
    }

    /**
     * 客户公钥缓存有效期（秒）
     */
    public long getPublicKeyExpire() {
        return serviceProperties.getPublicKeyExpire();
    }
}
