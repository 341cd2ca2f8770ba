/** Stand-in for the host platform's distributed cache: an in-process key/value map with optional expiry and atomic increment. */
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    /** A value and the instant (System.nanoTime) after which it is gone; Long.MAX_VALUE = never. */
    private static final class Entry {
        final String value;
        final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean expired() {
            return expiresAt != Long.MAX_VALUE && System.nanoTime() - expiresAt >= 0;
        }
    }

    /**
     * Entries live only in this process, whereas the host platform's distributed cache is shared
     * by all its servers.
     */
    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        entries.put(key, new Entry(value, Long.MAX_VALUE));
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Entry(value, System.nanoTime() + unit.toNanos(timeout)));
    }

    public Object get(String key) {
        Entry entry = live(key);
        return entry == null ? null : entry.value;
    }

    public boolean contains(String key) {
        return live(key) != null;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /** Atomically adds one to the number stored under key (absent counts as 0) and returns the new value. */
    public long inc(String key) {
        Entry entry = entries.compute(key, (k, old) -> {
            long current = old == null || old.expired() ? 0L : Long.parseLong(old.value);
            return new Entry(String.valueOf(current + 1), old == null || old.expired() ? Long.MAX_VALUE : old.expiresAt);
        });
        return Long.parseLong(entry.value);
    }

    private Entry live(String key) {
        Entry entry = entries.get(key);
        if (entry != null && entry.expired()) {
            entries.remove(key, entry);
            return null;
        }
        return entry;
    }
}
