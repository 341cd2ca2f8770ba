/*
 * Stores string values in one distributed cache region, "customRegion", through static helpers
 * that put the current account id in front of each key before they read or write. Each key-based
 * helper passes its key through appendAccountId, which also re-creates the shared cache handle if
 * it is null, and then calls the cache. The putIfAbsent variants are synchronized on the class, so
 * their check-then-put runs one at a time within this JVM. They return the existing value, or null
 * when they stored the new one.
 */
package kd.ebg.receipt.common.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

public class CosmicCache {

    /**
     * 自定义区域的分布式缓存
     */
    public static DistributeSessionlessCache cosmicCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");


    /**
     * Synchronized so that two threads finding the handle null cannot both create and assign it.
     */
    public static synchronized DistributeSessionlessCache cosmicCacheInit() {
        if (cosmicCache == null) {
            cosmicCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        }
        return cosmicCache;
    }

    public static void put(String key, String value) {
        key = appendAccountId(key);
        cosmicCache.put(key, value);
    }

    /**
     * Check-then-put is two separate cache calls, serialized within this process only; callers on
     * other nodes can still both see the key absent and both write. Returns the existing value, or
     * null when this call stored it.
     */
    public static synchronized String putIfAbsent(String key, String value) {
        key = appendAccountId(key);
        if (cosmicCache.contains(key)) {
            return (String) cosmicCache.get(key);
        }
        cosmicCache.put(key, value);
        return null;
    }


    public static boolean contains(String key) {
        key = appendAccountId(key);
        return cosmicCache.contains(key);
    }

    public static void remove(String key) {
        key = appendAccountId(key);
        cosmicCache.remove(key);
    }


    public static synchronized String putIfAbsentWithExpire(String key, String value, int num, TimeUnit timeUnit) {
        key = appendAccountId(key);
        if (cosmicCache.contains(key)) {
            return (String) cosmicCache.get(key);
        }
        cosmicCache.put(key, value, num, timeUnit);

        return null;
    }

    /**
     * Increments the account-prefixed key in the cache and returns the counter value that the
     * cache reports.
     */
    public static long inc(String key, int num, TimeUnit timeUnit) {
        key = appendAccountId(key);
        return cosmicCache.inc(key);
    }

    /**
     * Expiry is in seconds, so num 30 stores a value that lasts 30 seconds.
     */
    public static synchronized String putIfAbsentWithExpire(String key, String value, int num) {
        key = appendAccountId(key);
        if (cosmicCache.contains(key)) {
            return (String) cosmicCache.get(key);
        }
        cosmicCache.put(key, value, num, TimeUnit.SECONDS);
        return null;

    }

    /**
     * Does the same thing as remove.
     */
    public static void delete(String key) {
        cosmicCache.remove(appendAccountId(key));
    }


    public static String get(String key) {
        return (String) cosmicCache.get(appendAccountId(key));
    }


    /**
     * 缓存键前加上账套 id
     */
    public static String appendAccountId(String key) {
        // Runs first so that cosmicCache is non-null when the calling helper uses it.
        cosmicCacheInit();
        return getParentKey(key);
    }

    /**
     * Does not initialise the cache handle itself. For account id 100 and key "task" the result is
     * "100.task".
     */
    public static String getParentKey(String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(CacheKeyUtil.getAcctId());
        sb.append('.');
        sb.append(key);
        return sb.toString();
    }

}
