/** Stand-in for the host platform's cache-key helper: the current account id, used as a key prefix. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    public static String getAcctId() {
        RequestContext context = RequestContext.get();
        return context == null ? null : context.getAccountId();
    }
}
