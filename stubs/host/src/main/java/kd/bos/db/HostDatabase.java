/** Stand-in for the host platform's database layer: the H2 connection, the schema's metadata and the transaction scopes. */
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.RunScript;

/**
 * The database behind the stand-in's persistence. Its URL is the system property {@code ebg.db.url} (default an
 * in-memory H2 database) unless {@link #use(String)} names another. On first use, a database without tables gets the
 * schema from {@code schema.sql} on the classpath.
 * <p>
 * Conventions: the table of entity {@code x} is {@code t_x}, the column of property {@code p} is {@code f<p>} (case
 * ignored), the primary key is {@code fid}, and a reference column is a foreign key to the referenced entity's table.
 */
public final class HostDatabase {

    public static final String DEFAULT_URL = "jdbc:h2:mem:ebg;DB_CLOSE_DELAY=-1";

    private static String url;
    private static JdbcConnectionPool pool;
    private static final Map<String, Optional<Table>> TABLES = new ConcurrentHashMap<>();
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private HostDatabase() {
    }

    /** Points the stand-in at the database with this URL (for example a fresh in-memory one); it is opened on next use. */
    public static synchronized void use(String newUrl) {
        if (pool != null) {
            pool.dispose();
            pool = null;
        }
        url = newUrl;
        TABLES.clear();
    }

    private static synchronized JdbcConnectionPool pool() {
        if (pool == null) {
            String u = url != null ? url : System.getProperty("ebg.db.url", DEFAULT_URL);
            JdbcConnectionPool p = JdbcConnectionPool.create(u, "sa", "");
            p.setMaxConnections(64);
            try (Connection c = p.getConnection()) {
                createSchemaIfEmpty(c);
            } catch (SQLException e) {
                p.dispose();
                throw new IllegalStateException("cannot open database " + u + ": " + e.getMessage(), e);
            }
            pool = p;
        }
        return pool;
    }

    private static void createSchemaIfEmpty(Connection c) throws SQLException {
        try (ResultSet rs = c.getMetaData().getTables(null, c.getSchema(), "%", new String[]{"TABLE", "BASE TABLE"})) {
            if (rs.next()) {
                return;
            }
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = HostDatabase.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("schema.sql")) {
            if (in == null) {
                return;
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            RunScript.execute(c, reader);
        } catch (java.io.IOException e) {
            throw new SQLException("cannot read schema.sql", e);
        }
    }

    /** Work done on a connection. */
    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Runs the work on the current transaction's connection, or else on a connection of its own (auto-commit). */
    public static <T> T execute(SqlWork<T> work) {
        Scope top = SCOPES.get().peek();
        try {
            if (top != null && top.connection != null) {
                return work.run(top.connection);
            }
            try (Connection c = pool().getConnection()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A transaction scope of the current thread: its own connection, or none while transactions are suspended. */
    public static final class Scope {
        private final Connection connection;
        private boolean closed;

        private Scope(Connection connection) {
            this.connection = connection;
        }
    }

    /** Opens a scope on this thread: a new transaction ({@code transactional}) or a suspension of the current one. */
    public static Scope begin(boolean transactional) {
        Connection c = null;
        if (transactional) {
            try {
                c = pool().getConnection();
                c.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        Scope scope = new Scope(c);
        SCOPES.get().push(scope);
        return scope;
    }

    /** Closes the scope: its transaction is rolled back or committed, and the enclosing scope is current again. */
    public static void end(Scope scope, boolean rollback) {
        if (scope.closed) {
            return;
        }
        scope.closed = true;
        SCOPES.get().remove(scope);
        if (scope.connection != null) {
            try {
                if (rollback) {
                    scope.connection.rollback();
                } else {
                    scope.connection.commit();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                try {
                    scope.connection.close();
                } catch (SQLException ignored) {
                    // the connection goes back to the pool or is dropped either way
                }
            }
        }
    }

    /** The table of an entity, or null when the database has none. */
    public static Table table(String entity) {
        String key = entity.trim().toLowerCase(Locale.ROOT);
        return TABLES.computeIfAbsent(key, k -> Optional.ofNullable(execute(c -> readTable(c, k)))).orElse(null);
    }

    private static Table readTable(Connection c, String entity) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        String schema = c.getSchema();
        String tableName = null;
        try (ResultSet rs = md.getTables(null, schema, null, null)) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                if (name.equalsIgnoreCase("t_" + entity)) {
                    tableName = name;
                    break;
                }
            }
        }
        if (tableName == null) {
            return null;
        }
        Map<String, String> refs = new HashMap<>();
        try (ResultSet rs = md.getImportedKeys(null, schema, tableName)) {
            while (rs.next()) {
                String target = rs.getString("PKTABLE_NAME").toLowerCase(Locale.ROOT);
                refs.put(rs.getString("FKCOLUMN_NAME"), target.startsWith("t_") ? target.substring(2) : target);
            }
        }
        Map<String, Column> columns = new LinkedHashMap<>();
        try (ResultSet rs = md.getColumns(null, schema, tableName, null)) {
            while (rs.next()) {
                String name = rs.getString("COLUMN_NAME");
                String lower = name.toLowerCase(Locale.ROOT);
                String property = lower.equals("fid") ? "id" : lower.startsWith("f") ? lower.substring(1) : lower;
                columns.put(property, new Column(name, property, rs.getInt("DATA_TYPE"), refs.get(name), rs.getString("COLUMN_DEF")));
            }
        }
        return new Table(entity, tableName, columns);
    }

    /** An entity's table: its name in the database and its columns by property name (lower case). */
    public static final class Table {
        public final String entity;
        public final String name;
        public final Map<String, Column> columns;

        Table(String entity, String name, Map<String, Column> columns) {
            this.entity = entity;
            this.name = name;
            this.columns = Collections.unmodifiableMap(columns);
        }

        /** The column of a property (case ignored), or null. */
        public Column column(String property) {
            return columns.get(property.trim().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * A column: its name in the database, its property, its JDBC type, for a reference the referenced entity, and the
     * default the DDL declares (null when none).
     */
    public static final class Column {
        public final String name;
        public final String property;
        public final int type;
        public final String refEntity;
        public final String declaredDefault;

        Column(String name, String property, int type, String refEntity, String declaredDefault) {
            this.name = name;
            this.property = property;
            this.type = type;
            this.refEntity = refEntity;
            this.declaredDefault = declaredDefault == null || declaredDefault.trim().isEmpty() ? null : declaredDefault.trim();
        }

        public boolean isText() {
            return isText(type);
        }

        public boolean isTemporal() {
            return type == Types.DATE || type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE;
        }

        /** The value a new data object holds for this property: the DDL's literal default, or else 0, false or "". */
        public Object defaultValue() {
            if (property.equals("id")) {
                return 0L;
            }
            if (refEntity != null) {
                return null;
            }
            if (declaredDefault != null) {
                if (declaredDefault.length() >= 2 && declaredDefault.startsWith("'") && declaredDefault.endsWith("'")) {
                    String text = declaredDefault.substring(1, declaredDefault.length() - 1).replace("''", "'");
                    if (isText()) {
                        return text.equals(" ") ? "" : text;
                    }
                    return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") ? Boolean.valueOf(text) : null;
                }
                if (declaredDefault.equalsIgnoreCase("TRUE") || declaredDefault.equalsIgnoreCase("FALSE")) {
                    return Boolean.valueOf(declaredDefault);
                }
                if (declaredDefault.matches("-?[0-9]+(\\.[0-9]+)?")) {
                    BigDecimal number = new BigDecimal(declaredDefault);
                    switch (type) {
                        case Types.BIGINT:
                            return number.longValue();
                        case Types.INTEGER:
                        case Types.SMALLINT:
                        case Types.TINYINT:
                            return number.intValue();
                        case Types.DOUBLE:
                        case Types.FLOAT:
                        case Types.REAL:
                            return number.doubleValue();
                        case Types.BOOLEAN:
                        case Types.BIT:
                            return number.signum() != 0;
                        default:
                            return isText() ? declaredDefault : number;
                    }
                }
                // an expression (such as CURRENT_TIMESTAMP): the database fills it in when the row is inserted
                return null;
            }
            switch (type) {
                case Types.BIGINT:
                    return 0L;
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return 0;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return BigDecimal.ZERO;
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return 0d;
                case Types.BOOLEAN:
                case Types.BIT:
                    return Boolean.FALSE;
                default:
                    return isText() ? "" : null;
            }
        }

        public static boolean isText(int type) {
            return type == Types.VARCHAR || type == Types.CHAR || type == Types.NVARCHAR || type == Types.NCHAR
                    || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR || type == Types.CLOB || type == Types.NCLOB;
        }
    }
}
