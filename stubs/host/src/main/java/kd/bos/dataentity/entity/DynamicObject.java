/** Stand-in for the host platform's data object: property values (names ignore case) backed by its entity type. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A new object holds every property of its type with its default value (text "", numbers 0, id 0). A reference holds
 * the referenced object. {@code "a.b"} names property b of the object referenced by a, unless the object holds a
 * property of that literal name (as query rows do). Setting a property the type does not have fails, unless the type
 * names no properties at all.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private final Set<String> declared;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            values.put(key(property.getName()), property.getDefaultValue());
        }
        declared = new LinkedHashSet<>(values.keySet());
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object ref = values.get(k.substring(0, dot));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(k.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        String k = key(name);
        if (!declared.isEmpty() && !declared.contains(k)) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        values.put(k, value);
        changed.add(k);
    }

    public String getString(String name) {
        return toText(get(name));
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        BigDecimal number = toNumber(value);
        return number == null ? 0 : number.intValue();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        BigDecimal number = toNumber(value);
        return number == null ? 0L : number.longValue();
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    /** Stand-in only: the names (lower case) of the properties this object holds, in order. */
    public Set<String> getPropertyNames() {
        return Collections.unmodifiableSet(values.keySet());
    }

    /** Stand-in only: the names (lower case) of the properties set since the object was created, loaded or saved. */
    public Set<String> getChangedProperties() {
        return Collections.unmodifiableSet(changed);
    }

    /** Stand-in only: marks the object as agreeing with the database (nothing changed). */
    public void acceptChanges() {
        changed.clear();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /** Stand-in only. Text of a value: a number or boolean as written, a date as {@link Timestamp#toString()}, a reference as its id. */
    public static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime()).toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("id");
        }
        return String.valueOf(value);
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return BigDecimal.valueOf(((DynamicObject) value).getLong("id"));
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /**
     * Stand-in only. A date of a value: dates as they are, local dates at the start of their day, numbers as milliseconds (a negative
     * number, which the callers set to clear a time, as no date), text in the {@link Timestamp} or yyyy-MM-dd form.
     */
    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof Number) {
            long millis = ((Number) value).longValue();
            return millis < 0 ? null : new Date(millis);
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            if (text.length() <= 10) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            }
            return new Date(Timestamp.valueOf(text).getTime());
        } catch (ParseException | IllegalArgumentException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
