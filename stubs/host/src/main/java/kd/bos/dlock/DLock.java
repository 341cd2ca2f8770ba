/** Stand-in for the host platform's distributed lock: a named, non-blocking, in-process lock. */
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The DLock instance that took the name owns it; unlock()/close() release it only when this instance owns it, and may be
 * repeated.
 */
public class DLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /** True when the name was free (or already held by this lock); false when another lock holds it. */
    public boolean tryLock() {
        DLock holder = HELD.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    public void unlock() {
        HELD.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }
}
