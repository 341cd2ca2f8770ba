/** Stand-in for the host platform's row of a DataSet: values by field name or alias (case ignored). */
package kd.bos.algo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Stand-in only: a row of these values. */
    public Row(Map<String, Object> values) {
        values.forEach((name, value) -> this.values.put(name.toLowerCase(Locale.ROOT), value));
    }

    public Object get(String name) {
        return values.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public String getString(String name) {
        return DynamicObject.toText(get(name));
    }

    public Date getDate(String name) {
        return DynamicObject.toDate(get(name));
    }
}
