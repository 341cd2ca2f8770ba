/*
 * Maps a token to a customer ID in CosmicCache under "eb_tokenRefCache_eb_" plus the token. As
 * with putIfAbsent, the first mapping stored for a token is kept.
 */
package kd.ebg.receipt.common.front.api.impl.ebimpl;

import kd.ebg.receipt.common.cache.CosmicCache;

import org.springframework.stereotype.Component;

@Component
public class CustomerTokenRefStorage {

    private String ebPrefix = "eb_";

    public void storeRef(String token, String customerID) {
        CosmicCache.putIfAbsent("eb_tokenRefCache_" + ebPrefix + token, customerID);
    }

    public String getRef(String token) {
        return CosmicCache.get("eb_tokenRefCache_" + ebPrefix + token);
    }
}
