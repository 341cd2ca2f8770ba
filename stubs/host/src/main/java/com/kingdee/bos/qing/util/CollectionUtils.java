/** Stand-in for the host platform's collection utility (qing): null-safe emptiness checks. */
package com.kingdee.bos.qing.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
