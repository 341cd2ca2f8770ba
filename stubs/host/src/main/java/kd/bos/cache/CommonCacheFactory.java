/** Stand-in for the host platform's common cache factory: one in-process cache per region name. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonCacheFactory {

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
