package kd.ebg.receipt.business.receipt.framework;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.threads.ThreadPool;

/**
 * One pool per handler type, bank login and tenant, so the tasks of one bank login run one after
 * another and do not hold up other logins.
 */
public class EBThreadPools {

    private static final ConcurrentMap<String, ThreadPool> POOLS = new ConcurrentHashMap<>(16);

    public static ThreadPool getThreadPool(String handlerName, String bankLoginId, String customId) {
        // Pools are never removed, so each key keeps its pool for the life of the class.
        String key = handlerName + "-" + bankLoginId + "-" + customId;
        // With size 1, a key's tasks run one at a time. computeIfAbsent creates a key's pool only
        // once, even under concurrent calls.
        return POOLS.computeIfAbsent(key, k -> new ThreadPool("ebg-receipt-" + k, 1));
    }
}
