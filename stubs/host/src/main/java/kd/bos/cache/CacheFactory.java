/** Stand-in for the host platform's cache factory: hands out the in-process common cache factory. */
package kd.bos.cache;

public class CacheFactory {

    private static final CommonCacheFactory COMMON = new CommonCacheFactory();

    public static CommonCacheFactory getCommonCacheFactory() {
        return COMMON;
    }
}
