package kd.ebg.receipt.common;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.HostDatabase;
import kd.ebg.receipt.common.utils.BeanFactory;

/**
 * Test support: a fresh in-memory database with the program's schema (schema.sql), a request context of one
 * tenant, seed rows written as SQL, and beans put where SpringContextUtil finds them (class scanning only sees jars).
 */
public final class HostTestDatabase {

    public static final String TENANT = "tenant_a";

    private HostTestDatabase() {
    }

    /** Points the host stand-in at a new, empty in-memory database and installs a context of tenant {@link #TENANT}. */
    public static void fresh() {
        // A random name gives each call its own database, so tests never see each other's rows.
        // DB_CLOSE_DELAY=-1 keeps the H2 memory database alive between connections. Without it,
        // the data would vanish when each execute call closes its connection.
        HostDatabase.use("jdbc:h2:mem:test_" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        // Rows seeded with TENANT belong to this context's tenant.
        RequestContext.create().setTenantId(TENANT);
    }

    /** Runs the statements (the schema is created first). */
    public static void sql(String... statements) {
        HostDatabase.execute(c -> {
            try (Statement st = c.createStatement()) {
                // Statements run in the given order. The first one that fails throws, and the ones
                // after it are not run.
                for (String s : statements) {
                    st.executeUpdate(s);
                }
            }
            return null;
        });
    }

    /** A bank version CMB_DC (fid 1), its bank login LOGIN1 (fid 11), and the account 6222000011112222 (fid 101). */
    public static void seedBankLoginAndAccount() {
        // The currency row 1001 goes in first because the account's fcurrency points to it. The
        // bank row has a blank fcustom_id, while the login and the account belong to TENANT.
        sql("INSERT INTO t_aqap_iso_currency (fid, fnumber) VALUES (1001, 'CNY')",
                "INSERT INTO t_aqap_bank (fid, fnumber, fname, fbank_name, fcustom_id, fenable, fstatus)"
                        + " VALUES (1, 'CMB_DC', 'CMB direct connect', 'China Merchants Bank', ' ', '1', 'C')",
                "INSERT INTO t_aqap_bank_login (fid, fnumber, fname, fgroup, fenable, fcustom_id)"
                        + " VALUES (11, 'LOGIN1', 'Head office login', 1, '1', '" + TENANT + "')",
                "INSERT INTO t_aqap_bank_acnt (fid, fnumber, fname, fbank_login, fgroup, fcurrency, faddr, fcustom_id,"
                        + " fhas_receipt, fenable, fcountry, fprovince, fcity) VALUES (101, '6222000011112222', 'Head office',"
                        + " 11, 1, 1001, NULL, '" + TENANT + "', '1', '1', 'CN', 'Guangdong', 'Shenzhen')");
    }

    /** Makes SpringContextUtil.getBean(type) return the bean. */
    public static <T> void registerBean(Class<T> type, T bean) {
        try {
            // The private static container is reached by reflection. Entries are keyed by class
            // name, so registering a type again replaces the earlier bean.
            Field field = BeanFactory.class.getDeclaredField("container");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Object> container = (Map<String, Object>) field.get(null);
            container.put(type.getName(), bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
