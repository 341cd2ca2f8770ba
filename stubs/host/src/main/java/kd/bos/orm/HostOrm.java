/** Stand-in for the host platform's ORM: selectors, QFilters and order-by strings turned into SQL on the H2 database. */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.HostDatabase;
import kd.bos.db.HostDatabase.Column;
import kd.bos.db.HostDatabase.Table;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * Reading: {@link #load} gives whole stored objects whose references hold the referenced objects; {@link #select}
 * gives flat rows keyed by the select items ({@code "bank_login.number"}, an alias, ...). A property path
 * {@code a.b} joins the table that reference a points at. Writing: {@link #save} inserts new objects (giving them ids)
 * and writes the changed properties of stored ones; text is stored as one space when empty.
 */
public final class HostOrm {

    /** How many references deep a loaded object's references are loaded too. */
    private static final int REFERENCE_DEPTH = 4;

    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][A-Za-z0-9_]*)$");
    private static final Pattern DISTINCT = Pattern.compile("(?i)^distinct\\b\\s*");
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList(
            "distinct", "as", "and", "or", "not", "null", "is", "case", "when", "then", "else", "end", "like", "in"));

    private HostOrm() {
    }

    // ------------------------------------------------------------------ reading

    /** The stored objects that pass the filters, in the given order, from row {@code offset} on ({@code limit} < 0: all). */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int offset, int limit) {
        Table table = requireTable(entity);
        return HostDatabase.execute(c -> {
            Sql sql = new Sql(table);
            String where = sql.where(filters);
            String order = sql.orderBy(orderBy, new HashMap<>());
            String q = "SELECT t0.* FROM " + sql.from() + where + order + sql.page(offset, limit);
            List<Map<String, Object>> rows = run(c, q, sql.params);
            return new Loader(c).objects(table, rows, 0).toArray(new DynamicObject[0]);
        });
    }

    /** The stored objects with these primary keys. */
    public static DynamicObject[] loadByPks(String entity, Collection<?> pks) {
        Table table = requireTable(entity);
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(toLong(pk));
        }
        return HostDatabase.execute(c -> new Loader(c).byIds(table, ids, 0).toArray(new DynamicObject[0]));
    }

    /**
     * Flat rows of the select items that pass the filters: each row maps every item's key (its alias, or else its text,
     * in lower case) to its value. {@code keys} receives the keys in order.
     */
    public static List<Map<String, Object>> select(String entity, String selects, QFilter[] filters, String orderBy,
                                                   int offset, int limit, List<String> keys) {
        Table table = requireTable(entity);
        return HostDatabase.execute(c -> {
            Sql sql = new Sql(table);
            StringBuilder items = new StringBuilder();
            Map<String, String> aliases = new HashMap<>();
            boolean distinct = false;
            for (String item : splitTopLevel(selects == null ? "" : selects)) {
                String expr = item.trim();
                if (expr.isEmpty()) {
                    continue;
                }
                String key = expr;
                Matcher m = ALIAS.matcher(expr);
                if (m.matches()) {
                    expr = m.group(1).trim();
                    key = m.group(2);
                }
                Matcher d = DISTINCT.matcher(expr);
                if (d.find()) {
                    distinct = true;
                    expr = expr.substring(d.end());
                }
                key = key.toLowerCase(Locale.ROOT);
                String alias = "C" + keys.size();
                aliases.put(key, alias);
                keys.add(key);
                items.append(items.length() == 0 ? "" : ", ").append(sql.expression(expr)).append(" AS ").append(alias);
            }
            if (keys.isEmpty()) {
                throw new IllegalArgumentException("no fields selected from " + entity);
            }
            String where = sql.where(filters);
            String order = sql.orderBy(orderBy, aliases);
            String q = "SELECT " + (distinct ? "DISTINCT " : "") + items + " FROM " + sql.from() + where + order + sql.page(offset, limit);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> raw : run(c, q, sql.params)) {
                Map<String, Object> row = new LinkedHashMap<>();
                int i = 0;
                for (Object value : raw.values()) {
                    row.put(keys.get(i++), value);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static boolean exists(String entity, QFilter[] filters) {
        Table table = requireTable(entity);
        return HostDatabase.execute(c -> {
            Sql sql = new Sql(table);
            String where = sql.where(filters);
            return !run(c, "SELECT 1 FROM " + sql.from() + where + " FETCH FIRST 1 ROWS ONLY", sql.params).isEmpty();
        });
    }

    /** Runs SQL as it is, with the values as its parameters; rows map column labels to values. */
    public static List<Map<String, Object>> runSql(String sqlText, Object[] params) {
        List<Object> values = new ArrayList<>();
        if (params != null) {
            for (Object p : params) {
                values.add(toParameter(p));
            }
        }
        return HostDatabase.execute(c -> run(c, sqlText, values));
    }

    // ------------------------------------------------------------------ writing

    /** Inserts the objects with id 0 or no stored row (new ids for id 0) and writes the changed properties of the rest. */
    public static void save(DynamicObject[] objects) {
        HostDatabase.execute(c -> {
            for (DynamicObject object : objects) {
                Table table = requireTable(object.getDataEntityType().getName());
                long id = object.getLong("id");
                if (id != 0 && rowExists(c, table, id)) {
                    updateRow(c, table, object, id);
                } else {
                    insertRow(c, table, object);
                }
                object.acceptChanges();
            }
            return null;
        });
    }

    /** Inserts the objects (new ids for id 0). */
    public static void insert(Collection<DynamicObject> objects) {
        HostDatabase.execute(c -> {
            for (DynamicObject object : objects) {
                insertRow(c, requireTable(object.getDataEntityType().getName()), object);
                object.acceptChanges();
            }
            return null;
        });
    }

    /** Writes the changed properties of stored objects; objects without a stored row are left alone. */
    public static void update(DynamicObject[] objects) {
        HostDatabase.execute(c -> {
            for (DynamicObject object : objects) {
                Table table = requireTable(object.getDataEntityType().getName());
                long id = object.getLong("id");
                if (id != 0) {
                    updateRow(c, table, object, id);
                }
                object.acceptChanges();
            }
            return null;
        });
    }

    /** Deletes the rows that pass the filters (all rows when there are none) and returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        Table table = requireTable(entity);
        return HostDatabase.execute(c -> {
            Sql sql = new Sql(table);
            String where = sql.where(filters);
            String q = "DELETE FROM " + quote(table.name) + " WHERE " + quote(pk(table).name)
                    + " IN (SELECT t0." + quote(pk(table).name) + " FROM " + sql.from() + where + ")";
            return executeUpdate(c, q, sql.params);
        });
    }

    /** Deletes the rows with these primary keys and returns how many. */
    public static int deleteByPks(String entity, Object[] pks) {
        Table table = requireTable(entity);
        if (pks == null || pks.length == 0) {
            return 0;
        }
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(toLong(pk));
        }
        return HostDatabase.execute(c -> executeUpdate(c,
                "DELETE FROM " + quote(table.name) + " WHERE " + quote(pk(table).name) + " IN (" + marks(ids.size()) + ")", ids));
    }

    private static boolean rowExists(Connection c, Table table, long id) throws SQLException {
        return !run(c, "SELECT 1 FROM " + quote(table.name) + " WHERE " + quote(pk(table).name) + " = ?",
                List.of(id)).isEmpty();
    }

    /** Inserts the object's row; an object with id 0 gets a new id first. */
    private static void insertRow(Connection c, Table table, DynamicObject object) throws SQLException {
        long id = object.getLong("id");
        if (id == 0) {
            id = ID.genLongId();
            object.set("id", id);
        }
        StringBuilder names = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Column column : table.columns.values()) {
            Object value = column.property.equals("id") ? id
                    : object.getPropertyNames().contains(column.property) ? object.get(column.property) : column.defaultValue();
            if (value == null && column.declaredDefault != null) {
                continue;
            }
            names.append(names.length() == 0 ? "" : ", ").append(quote(column.name));
            values.add(toColumn(column, value, true));
        }
        executeUpdate(c, "INSERT INTO " + quote(table.name) + " (" + names + ") VALUES (" + marks(values.size()) + ")", values);
    }

    private static void updateRow(Connection c, Table table, DynamicObject object, long id) throws SQLException {
        StringBuilder sets = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (String property : object.getChangedProperties()) {
            Column column = table.column(property);
            if (column == null || column.property.equals("id")) {
                continue;
            }
            sets.append(sets.length() == 0 ? "" : ", ").append(quote(column.name)).append(" = ?");
            values.add(toColumn(column, object.get(property), true));
        }
        if (sets.length() == 0) {
            return;
        }
        values.add(id);
        executeUpdate(c, "UPDATE " + quote(table.name) + " SET " + sets + " WHERE " + quote(pk(table).name) + " = ?", values);
    }

    // ------------------------------------------------------------------ SQL building

    /** One statement under construction: the main table (alias t0), the joins that property paths need, the values. */
    private static final class Sql {
        private final Table main;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> joinAliases = new HashMap<>();
        private final List<Object> params = new ArrayList<>();

        Sql(Table main) {
            this.main = main;
        }

        String from() {
            return quote(main.name) + " t0" + joins;
        }

        /** The column a property path names, joining the tables of the references on the way. */
        Column resolve(String path, StringBuilder expr) {
            String[] parts = path.trim().toLowerCase(Locale.ROOT).split("\\.");
            Table table = main;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < parts.length - 1; i++) {
                Column ref = table.column(parts[i]);
                if (ref == null || ref.refEntity == null) {
                    throw new IllegalArgumentException("entity " + main.entity + ": " + path + " does not name a property ("
                            + parts[i] + " is not a reference of " + table.entity + ")");
                }
                if (i == parts.length - 2 && parts[i + 1].equals("id")) {
                    expr.append(alias).append('.').append(quote(ref.name));
                    return ref;
                }
                Table target = requireTable(ref.refEntity);
                prefix = prefix + "." + parts[i];
                String next = joinAliases.get(prefix);
                if (next == null) {
                    next = "t" + (joinAliases.size() + 1);
                    joinAliases.put(prefix, next);
                    joins.append(" LEFT JOIN ").append(quote(target.name)).append(' ').append(next).append(" ON ")
                            .append(next).append('.').append(quote(pk(target).name)).append(" = ")
                            .append(alias).append('.').append(quote(ref.name));
                }
                table = target;
                alias = next;
            }
            Column column = table.column(parts[parts.length - 1]);
            if (column == null) {
                throw new IllegalArgumentException("entity " + main.entity + ": " + path + " does not name a property (no "
                        + parts[parts.length - 1] + " in " + table.entity + ")");
            }
            expr.append(alias).append('.').append(quote(column.name));
            return column;
        }

        /** A select expression with its property paths turned into columns (functions, keywords and literals kept). */
        String expression(String text) {
            StringBuilder out = new StringBuilder();
            int i = 0;
            while (i < text.length()) {
                char ch = text.charAt(i);
                if (ch == '\'') {
                    int end = text.indexOf('\'', i + 1);
                    end = end < 0 ? text.length() : end + 1;
                    out.append(text, i, end);
                    i = end;
                } else if (Character.isLetter(ch) || ch == '_') {
                    int end = i;
                    while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_' || text.charAt(end) == '.')) {
                        end++;
                    }
                    String word = text.substring(i, end);
                    int next = end;
                    while (next < text.length() && Character.isWhitespace(text.charAt(next))) {
                        next++;
                    }
                    if ((next < text.length() && text.charAt(next) == '(') || KEYWORDS.contains(word.toLowerCase(Locale.ROOT))) {
                        out.append(word);
                    } else {
                        resolve(word, out);
                    }
                    i = end;
                } else {
                    out.append(ch);
                    i++;
                }
            }
            return out.toString();
        }

        /** " WHERE ..." for the filters (all of them must hold), or "" when they set no condition. */
        String where(QFilter[] filters) {
            StringBuilder out = new StringBuilder();
            if (filters != null) {
                for (QFilter filter : filters) {
                    String condition = filter == null ? null : condition(filter);
                    if (condition != null) {
                        out.append(out.length() == 0 ? " WHERE " : " AND ").append('(').append(condition).append(')');
                    }
                }
            }
            return out.toString();
        }

        /** The filter's own condition, then each nested filter joined to all before it; null when there is none. */
        private String condition(QFilter filter) {
            String result = null;
            if (filter.getProperty() != null && !filter.getProperty().trim().isEmpty()) {
                result = leaf(filter.getProperty(), filter.getCP(), filter.getValue());
            }
            for (QFilter.QFilterNest nest : filter.getNests(true)) {
                String inner = condition(nest.getFilter());
                if (inner == null) {
                    continue;
                }
                String op = nest.getOp().trim().equalsIgnoreCase("or") ? "OR" : "AND";
                result = result == null ? inner : "(" + result + ") " + op + " (" + inner + ")";
            }
            return result;
        }

        private String leaf(String property, String cp, Object value) {
            StringBuilder col = new StringBuilder();
            Column column = resolve(property, col);
            String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            if (op.equals("=") && isMany(value)) {
                op = "in";
            }
            switch (op) {
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=": {
                    if (value == null || value instanceof QEmptyValue) {
                        return col + (op.equals("=") ? " IS NULL" : " IS NOT NULL");
                    }
                    String sqlOp = op.equals("!=") ? "<>" : op;
                    // Dates compare per day for "=" and whenever the value is a day (LocalDate).
                    if (column.isTemporal() && (value instanceof LocalDate || (op.equals("=") && isDate(value)))) {
                        params.add(toSqlDate(value));
                        return "CAST(" + col + " AS DATE) " + sqlOp + " ?";
                    }
                    params.add(toColumn(column, value, false));
                    return col + " " + sqlOp + " ?";
                }
                case "in":
                case "not in": {
                    List<Object> items = many(value);
                    if (items.isEmpty()) {
                        return op.equals("in") ? "1=0" : "1=1";
                    }
                    for (Object item : items) {
                        params.add(toColumn(column, item, false));
                    }
                    return col + (op.equals("in") ? " IN (" : " NOT IN (") + marks(items.size()) + ")";
                }
                case "like":
                case "not like":
                    params.add(value == null ? null : DynamicObject.toText(value));
                    return col + (op.equals("like") ? " LIKE ?" : " NOT LIKE ?");
                case "is null":
                    return column.isText() ? "(" + col + " IS NULL OR " + col + " = ' ')" : col + " IS NULL";
                case "is not null":
                    return column.isText() ? "(" + col + " IS NOT NULL AND " + col + " <> ' ')" : col + " IS NOT NULL";
                default:
                    throw new IllegalArgumentException("unknown QFilter operator '" + cp + "' on " + property);
            }
        }

        /** " ORDER BY ..." for "prop [asc|desc], ..." (a select key orders by that item), or "". */
        String orderBy(String orderBy, Map<String, String> selectAliases) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            StringBuilder out = new StringBuilder();
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                String direction = "";
                if (words.length > 1) {
                    direction = words[1].toLowerCase(Locale.ROOT);
                    if (words.length > 2 || !(direction.equals("asc") || direction.equals("desc"))) {
                        throw new IllegalArgumentException("cannot read order by '" + orderBy + "'");
                    }
                }
                out.append(out.length() == 0 ? " ORDER BY " : ", ");
                String alias = selectAliases.get(words[0].toLowerCase(Locale.ROOT));
                if (alias != null) {
                    out.append(alias);
                } else {
                    resolve(words[0], out);
                }
                if (!direction.isEmpty()) {
                    out.append(' ').append(direction.toUpperCase(Locale.ROOT));
                }
            }
            return out.toString();
        }

        /** The rows from {@code offset} on ({@code limit} < 0: all), with the numbers as parameters; "" for all rows. */
        String page(int offset, int limit) {
            if (limit < 0) {
                if (offset <= 0) {
                    return "";
                }
                params.add(offset);
                return " OFFSET ? ROWS";
            }
            params.add(Math.max(offset, 0));
            params.add(limit);
            return " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        }
    }

    /** Loads stored objects and, REFERENCE_DEPTH deep, the objects their references point at. */
    private static final class Loader {
        private final Connection connection;
        private final Map<String, DynamicObject> loaded = new HashMap<>();

        Loader(Connection connection) {
            this.connection = connection;
        }

        List<DynamicObject> byIds(Table table, Collection<Long> ids, int depth) throws SQLException {
            List<Map<String, Object>> rows = new ArrayList<>();
            List<Long> all = new ArrayList<>(ids);
            for (int from = 0; from < all.size(); from += 500) {
                List<Object> chunk = new ArrayList<>(all.subList(from, Math.min(all.size(), from + 500)));
                rows.addAll(run(connection, "SELECT * FROM " + quote(table.name) + " WHERE " + quote(pk(table).name)
                        + " IN (" + marks(chunk.size()) + ")", chunk));
            }
            return objects(table, rows, depth);
        }

        List<DynamicObject> objects(Table table, List<Map<String, Object>> rows, int depth) throws SQLException {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(table.entity);
            Map<String, Column> byName = new HashMap<>();
            for (Column column : table.columns.values()) {
                byName.put(column.name.toUpperCase(Locale.ROOT), column);
            }
            List<DynamicObject> result = new ArrayList<>();
            Map<String, Set<Long>> wanted = new LinkedHashMap<>();
            List<Object[]> links = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                DynamicObject object = new DynamicObject(type);
                for (Map.Entry<String, Object> cell : row.entrySet()) {
                    Column column = byName.get(cell.getKey().toUpperCase(Locale.ROOT));
                    if (column == null) {
                        continue;
                    }
                    Object value = cell.getValue();
                    if (column.refEntity != null && value != null && !column.property.equals("id")) {
                        Long id = toLong(value);
                        if (depth + 1 >= REFERENCE_DEPTH) {
                            object.set(column.property, id);
                        } else {
                            object.set(column.property, null);
                            wanted.computeIfAbsent(column.refEntity, k -> new LinkedHashSet<>()).add(id);
                            links.add(new Object[]{object, column.property, column.refEntity, id});
                        }
                    } else {
                        object.set(column.property, value);
                    }
                }
                loaded.put(table.entity + "#" + object.getLong("id"), object);
                result.add(object);
            }
            for (Map.Entry<String, Set<Long>> entry : wanted.entrySet()) {
                Table target = requireTable(entry.getKey());
                List<Long> missing = new ArrayList<>();
                for (Long id : entry.getValue()) {
                    if (!loaded.containsKey(target.entity + "#" + id)) {
                        missing.add(id);
                    }
                }
                if (!missing.isEmpty()) {
                    byIds(target, missing, depth + 1);
                }
            }
            for (Object[] link : links) {
                ((DynamicObject) link[0]).set((String) link[1], loaded.get(link[2] + "#" + link[3]));
            }
            for (DynamicObject object : result) {
                object.acceptChanges();
            }
            return result;
        }
    }

    // ------------------------------------------------------------------ JDBC and values

    private static List<Map<String, Object>> run(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), read(rs, i, md.getColumnType(i)));
                    }
                    rows.add(row);
                }
                return rows;
            }
        }
    }

    private static int executeUpdate(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    /** A stored value as the data objects hold it: blank text as "", dates as java.util.Date. */
    private static Object read(ResultSet rs, int i, int type) throws SQLException {
        if (Column.isText(type)) {
            String s = rs.getString(i);
            if (s != null && (type == Types.CHAR || type == Types.NCHAR)) {
                s = s.replaceAll("\\s+$", "");
            }
            return s != null && s.equals(" ") ? "" : s;
        }
        switch (type) {
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME: {
                Date d = rs.getTimestamp(i);
                return d == null ? null : new Date(d.getTime());
            }
            case Types.TIMESTAMP_WITH_TIMEZONE: {
                OffsetDateTime t = rs.getObject(i, OffsetDateTime.class);
                return t == null ? null : Date.from(t.toInstant());
            }
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return rs.getBytes(i);
            default:
                return rs.getObject(i);
        }
    }

    /** A value as the column stores it (written) or compares it (filter values). Empty text is one space. */
    private static Object toColumn(Column column, Object value, boolean write) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (column.refEntity != null) {
            Long id = value == null || DynamicObject.toText(value).trim().isEmpty() ? null : toLong(value);
            return id == null || id == 0 ? null : id;
        }
        if (column.isText()) {
            if (value == null) {
                return write ? " " : null;
            }
            String text = DynamicObject.toText(value);
            return text.isEmpty() ? " " : text;
        }
        if (value == null) {
            return null;
        }
        switch (column.type) {
            case Types.DATE:
                return toSqlDate(value);
            case Types.TIMESTAMP:
            case Types.TIME: {
                Date d = DynamicObject.toDate(value);
                return d == null ? null : new Timestamp(d.getTime());
            }
            case Types.TIMESTAMP_WITH_TIMEZONE: {
                Date d = DynamicObject.toDate(value);
                return d == null ? null : OffsetDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
            }
            case Types.BOOLEAN:
            case Types.BIT:
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                String text = String.valueOf(value).trim();
                return text.equals("1") || text.equalsIgnoreCase("true");
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                if (value instanceof Number) {
                    return value;
                }
                if (value instanceof Boolean) {
                    return ((Boolean) value) ? 1 : 0;
                }
                String number = String.valueOf(value).trim();
                return number.isEmpty() ? null : new BigDecimal(number);
            default:
                return value instanceof Enum ? value.toString() : value;
        }
    }

    /** A value of raw SQL as a JDBC parameter. */
    private static Object toParameter(Object value) {
        if (value instanceof java.sql.Date || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) value);
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static boolean isDate(Object value) {
        return value instanceof Date || value instanceof LocalDate || value instanceof LocalDateTime;
    }

    private static java.sql.Date toSqlDate(Object value) {
        if (value instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) value);
        }
        Date d = DynamicObject.toDate(value);
        return d == null ? null : java.sql.Date.valueOf(d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    private static boolean isMany(Object value) {
        return value instanceof Collection || value instanceof Object[];
    }

    private static List<Object> many(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value != null && !(value instanceof QEmptyValue)) {
            items.add(value);
        }
        return items;
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return new BigDecimal(String.valueOf(value).trim()).longValueExact();
    }

    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static Table requireTable(String entity) {
        Table table = HostDatabase.table(entity);
        if (table == null) {
            throw new IllegalStateException("the database has no table t_" + entity + " for entity " + entity);
        }
        return table;
    }

    private static Column pk(Table table) {
        Column pk = table.column("id");
        if (pk == null) {
            throw new IllegalStateException("table " + table.name + " has no fid column");
        }
        return pk;
    }

    /** n JDBC parameter marks: "?,?,...". */
    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
