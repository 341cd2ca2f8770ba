/** Stand-in for the host platform's page cache: an in-memory map kept by the view. */
package kd.bos.form;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    /** Everything cached, in insertion order. */
    public Map<String, String> getAll() {
        return Collections.unmodifiableMap(values);
    }
}
