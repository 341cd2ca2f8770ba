package kd.ebg.receipt.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.HostDatabase;
import kd.bos.id.ID;
import kd.bos.threads.ThreadPool;
import kd.ebg.receipt.business.receipt.ReceiptMethod;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.schedule.test.ReceiptTestScheduleJob;
import kd.ebg.receipt.common.entity.EBHeader;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequestBody;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponse;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.mservice.boot.appstarter.EBGReceiptAppStarter;

/**
 * Plays the host for a pipeline test, the way the program runs in it (call these from the test thread):
 * <ol>
 * <li>{@link #boot()} once per JVM: files the program writes (receipt folders, the host's file service, the message
 * outbox) go to a temporary folder, a local ZooKeeper runs unless {@code configUrl} names one, then
 * {@code EBGReceiptAppStarter.start()} builds the beans and registers every bank plug-in found in the jars on the class
 * path;</li>
 * <li>{@link #freshDatabase()} before each test: a new in-memory H2 database (schema.sql), a request context of a new
 * tenant ({@link #tenant()}) and that tenant's row;</li>
 * <li>seed with {@link #bankLogin}, {@link #account} (both: {@link #loginWithAccount}, the file way rows from
 * {@link #sftpWay} / {@link #fileServiceWay} and {@link #frontProxy}), {@link #transactionDetail},
 * {@link #businessConfig}, {@link #loginCertificate} or plain {@link #sql};</li>
 * <li>{@link #runJob(String)} / {@link #runJobs} run the schedule job for a handler type as the host scheduler does and
 * wait for the tasks it hands to the thread pools;</li>
 * <li>read results back with {@link #rows} / {@link #row}, {@link #downloadTask}, {@link #detailFileNames},
 * {@link #bakFile} and {@link #fileInfo}; check a task with {@link #assertStatus};</li>
 * <li>work as a bank login does with {@link #loginContext} / {@link #inLoginContext}, or ask the service API with
 * {@link #queryReceipts}.</li>
 * </ol>
 * Bank stand-ins come from {@code stubs/banks}; point a bank login's config rows (ip, exchangePort, ...) at them.
 */
public final class HostTestSupport {

    /**
     * Gives each freshDatabase call its own tenant_N and account_N. incrementAndGet makes the
     * first run 1.
     */
    private static final AtomicInteger RUN = new AtomicInteger();
    /**
     * Null until boot() has run; boot uses it as its "already started" mark.
     */
    private static Path home;
    private static String tenant;

    private HostTestSupport() {
    }

    /** Starts the program once per JVM (later calls do nothing). */
    public static synchronized void boot() {
        // Synchronized with this check, so concurrent or repeated calls start the program only
        // once.
        if (home != null) {
            return;
        }
        try {
            home = Files.createTempDirectory("ebg-example-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // the program keeps receipt files under user.dir; the host's file service and message outbox get folders here
        System.setProperty("user.dir", home.toString());
        System.setProperty("ebg.fileservice.dir", home.resolve("fileservice").toString());
        System.setProperty("ebg.message.outbox", home.resolve("outbox/messages.txt").toString());
        // scheduled downloads run from receipt.download.hour on (default 9, at least 1); in the hour after midnight
        // the tests' clock runs an hour ahead, on the same day
        System.setProperty("receipt.download.hour", "1");
        // Offsets are in seconds. At +08:00 (28800) the default zone becomes +09:00 (32400), so
        // 00:20 reads as 01:20.
        if (LocalTime.now().getHour() == 0) {
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(OffsetDateTime.now().getOffset().getTotalSeconds() + 3600)));
        }
        // The starter runs after freshDatabase, so a database and this thread's request context
        // exist while the beans are built.
        LocalZooKeeper.startIfNotConfigured();
        freshDatabase();
        new EBGReceiptAppStarter().start();
    }

    /** The folder under which the program and the host stand-in write files in this JVM. */
    public static Path home() {
        return home;
    }

    /** A new, empty database and a request context (this thread) of a new tenant with its own file folders. */
    public static void freshDatabase() {
        int run = RUN.incrementAndGet();
        tenant = "tenant_" + run;
        // A UUID name gives every call its own in-memory database. DB_CLOSE_DELAY=-1 keeps H2 from
        // dropping it when the last connection closes.
        HostDatabase.use("jdbc:h2:mem:example_" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        // The context belongs to the calling thread; later helpers read it through
        // RequestContext.get() on the same thread.
        RequestContext context = RequestContext.create();
        context.setTenantId(tenant);
        context.setAccountId("account_" + run);
        sql("INSERT INTO t_aqap_bl_tenant (fid, fcustom_id, fcustom_name) VALUES (?, ?, ?)", ID.genLongId(), tenant, tenant);
        // account() takes the lowest currency fid, so this row must exist before any account is
        // added.
        sql("INSERT INTO t_aqap_iso_currency (fid, fnumber, fname) VALUES (?, 'CNY', 'CNY')", ID.genLongId());
    }

    /** The tenant of the current test. */
    public static String tenant() {
        return tenant;
    }

    /**
     * An enabled bank version (added once) and an enabled bank login of it for the tenant, with one config row per
     * entry (config id -> value), e.g. {@code ip}, {@code exchangePort} and the bank's own keys.
     */
    public static void bankLogin(String bankVersionId, String bankLoginId, Map<String, String> config) {
        // The bank version row is added once per database; further logins of the same version
        // reuse it.
        if (rows("SELECT fid FROM t_aqap_bank WHERE fnumber = ?", bankVersionId).isEmpty()) {
            sql("INSERT INTO t_aqap_bank (fid, fnumber, fname, fbank_name, fcustom_id, fenable, fstatus) VALUES (?, ?, ?, ?, ' ', '1', 'C')",
                    ID.genLongId(), bankVersionId, bankVersionId, bankVersionId);
        }
        // fgroup links the login to its version through the version's fnumber.
        sql("INSERT INTO t_aqap_bank_login (fid, fnumber, fname, fgroup, fenable, fcustom_id)"
                        + " VALUES (?, ?, ?, (SELECT fid FROM t_aqap_bank WHERE fnumber = ?), '1', ?)",
                ID.genLongId(), bankLoginId, bankLoginId, bankVersionId, tenant);
        // An empty map adds the login with no config rows.
        config.forEach((key, value) -> bankLoginConfig(bankVersionId, bankLoginId, key, value));
    }

    /** One config row of a bank login. */
    public static void bankLoginConfig(String bankVersionId, String bankLoginId, String key, String value) {
        sql("INSERT INTO t_aqap_bank_login_config (fid, fnumber, fname, fbank_config_id, fbank_config_value, fbank_version_id,"
                        + " fnullable, freadonly, fcustom_id) VALUES (?, ?, ?, ?, ?, ?, TRUE, FALSE, ?)",
                ID.genLongId(), bankLoginId, key, key, value, bankVersionId, tenant);
    }

    /** A bank login whose config rows are the entries of all the maps, and a receipt-enabled account of it. */
    @SafeVarargs
    public static void loginWithAccount(String bankVersionId, String bankLoginId, String accNo, Map<String, String>... config) {
        // On a key present in several maps, the later map wins. Being a HashMap, it writes config
        // rows in no set order.
        Map<String, String> rows = new HashMap<>();
        for (Map<String, String> part : config) {
            rows.putAll(part);
        }
        bankLogin(bankVersionId, bankLoginId, rows);
        account(bankLoginId, accNo);
    }

    /** The config rows of a login that takes the bank's files by SFTP from 127.0.0.1 at the port, in the folder path. */
    public static Map<String, String> sftpWay(int port, String path, String user, String password) {
        // Map.of rejects null values, so a null user or password throws NullPointerException.
        return Map.of("receipt_achieve_way", "sftp", "bank_ftp_ip", "127.0.0.1", "bank_ftp_port", String.valueOf(port),
                "ftp_path", path, "ftp_user_name", user, "ftp_password", password);
    }

    /**
     * The config rows of a login that takes the bank's files in the folder path through the front-end machine's file
     * service (its address: {@link #frontProxy}).
     */
    public static Map<String, String> fileServiceWay(String path) {
        return Map.of("receipt_achieve_way", "bank_login", "front_proxy_path", path);
    }

    /** The tenant's front-end machine (proxy config row): 127.0.0.1 at the port. */
    public static void frontProxy(int port) {
        // The port is written as text, like the login config values.
        sql("INSERT INTO t_aqap_proxy_config (fid, fproxy_host, fproxy_port, fcustom_id) VALUES (1, '127.0.0.1', ?, ?)",
                String.valueOf(port), tenant);
    }

    /** A file the customer uploaded to the bank login (stored unversioned: the Base64 of its UTF-8 bytes). */
    public static void loginCertificate(String bankVersionId, String bankLoginId, String configId, String content) {
        // The stored value is Base64 of the UTF-8 bytes, e.g. "abc" is stored as "YWJj".
        sql("INSERT INTO t_aqap_bd_cert (fid, fbank_config_id, fbank_config_value_tag, fbank_login_id, fbank_version_id, ftype, fcustom_id)"
                        + " VALUES (?, ?, ?, ?, ?, 'BANKLOGIN_CER', ?)", ID.genLongId(), configId,
                Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)), bankLoginId,
                bankVersionId, tenant);
    }

    /** A receipt-enabled account of the bank login (its bank version is the login's). */
    public static void account(String bankLoginId, String accNo) {
        // INSERT ... SELECT: if no login has that number, no row is inserted and no error is
        // raised. The account takes its version (fgroup) from the login.
        sql("INSERT INTO t_aqap_bank_acnt (fid, fnumber, fname, fbank_login, fgroup, fcurrency, fcustom_id, fhas_receipt, fenable,"
                        + " fcountry, fprovince, fcity) SELECT ?, ?, ?, l.fid, l.fgroup, (SELECT MIN(fid) FROM t_aqap_iso_currency),"
                        + " ?, '1', '1', 'CN', ' ', ' ' FROM t_aqap_bank_login l WHERE l.fnumber = ?",
                ID.genLongId(), accNo, accNo, tenant, bankLoginId);
    }

    /** A transaction detail of the account and date (yyyy-MM-dd) with the receipt number the match rule looks for. */
    public static void transactionDetail(String accNo, String date, String receiptNo) {
        // The account is found by number, and a missing account inserts nothing.
        // java.sql.Date.valueOf throws IllegalArgumentException unless the date is yyyy-MM-dd.
        sql("INSERT INTO t_aqap_bd_detailinfo (fid, facc_no, fbank_version, ftrans_date, freceipt_no, fjson)"
                        + " SELECT ?, a.fid, a.fgroup, ?, ?, '{}' FROM t_aqap_bank_acnt a WHERE a.fnumber = ?",
                ID.genLongId(), java.sql.Date.valueOf(date), receiptNo, accNo);
    }

    /** A receipt business parameter of the tenant (BusinessPropertyConfig key). */
    public static void businessConfig(String key, String value) {
        sql("INSERT INTO t_aqap_object_properties (fid, fattr_key, fattr_value, fobject_id, fobject_name, fcustom_id)"
                + " VALUES (?, ?, ?, ' ', 'receipt', ?)", ID.genLongId(), key, value, tenant);
    }

    /** Runs the schedule job for the handler type as the host scheduler does, and waits for the tasks it submitted. */
    public static void runJob(String type) {
        // Uses the request context of the calling thread, which freshDatabase set, so call this
        // from the test thread.
        new ReceiptTestScheduleJob().execute(RequestContext.get(), Map.of("type", type));
        // Waiting here lets runJobs hand a later job the tasks an earlier one created.
        awaitTasks();
    }

    /** Runs the schedule jobs for the handler types one after the other, as {@link #runJob}. */
    public static void runJobs(String... types) {
        for (String type : types) {
            runJob(type);
        }
    }

    /** Waits until every task handed to the host's thread pools has finished. */
    public static void awaitTasks() {
        try {
            // awaitIdle returns false when 120 000 ms pass with tasks still running.
            if (!ThreadPool.awaitIdle(120_000)) {
                throw new IllegalStateException("pipeline tasks still running after 120 s");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Runs one statement with JDBC parameters. */
    public static void sql(String statement, Object... params) {
        HostDatabase.execute(c -> {
            try (PreparedStatement ps = c.prepareStatement(statement)) {
                for (int i = 0; i < params.length; i++) {
                    // JDBC parameter indexes start at 1.
                    ps.setObject(i + 1, params[i]);
                }
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** The rows of a query, each column by its lower-case name. */
    public static List<Map<String, Object>> rows(String query, Object... params) {
        return HostDatabase.execute(c -> {
            List<Map<String, Object>> result = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(query)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            // Labels keep aliases such as "login". H2 reports unquoted names in
                            // upper case, and Locale.ROOT keeps lower-casing the same in every
                            // locale.
                            row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                        }
                        result.add(row);
                    }
                }
            }
            return result;
        });
    }

    /** The one row of a query. */
    public static Map<String, Object> row(String query, Object... params) {
        List<Map<String, Object>> rows = rows(query, params);
        // Zero rows and several rows both fail, and the message gives the count.
        if (rows.size() != 1) {
            throw new IllegalStateException(rows.size() + " rows for " + query);
        }
        return rows.get(0);
    }

    /** The receipt download task (the only one). */
    public static Map<String, Object> downloadTask() {
        return row("SELECT * FROM t_receipt_download_task");
    }

    /** The receipt download task of the account, with its bank login's number as {@code login}. */
    public static Map<String, Object> downloadTask(String accNo) {
        // The task's facc_no holds the account's fid, so the account number is matched through the
        // join.
        return row("SELECT t.*, l.fnumber AS login FROM t_receipt_download_task t JOIN t_aqap_bank_acnt a ON a.fid = t.facc_no"
                + " JOIN t_aqap_bank_login l ON l.fid = t.fbank_login WHERE a.fnumber = ?", accNo);
    }

    /** Asserts a task's status; its fexp_msg is the failure message. */
    public static void assertStatus(TaskStatus status, Map<String, Object> task) {
        // fstatus is compared as the text of the status id. On failure the message is fexp_msg, or
        // "null" when the task has none.
        assertEquals(String.valueOf(status.getId()), task.get("fstatus"), String.valueOf(task.get("fexp_msg")));
    }

    /** The file names of the stored receipts, in name order. */
    public static List<Object> detailFileNames() {
        // Sorted so that tests can compare names regardless of the order the download stored them.
        return rows("SELECT ffile_name FROM t_receipt_detail ORDER BY ffile_name").stream().map(row -> row.get("ffile_name"))
                .collect(Collectors.toList());
    }

    /** A receipt file in the bank's backup folder of the account and date (yyyyMMdd), where the download keeps it. */
    public static Path bakFile(String bankVersionId, String accNo, String day, String fileName) {
        return Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, day), fileName);
    }

    /** What the bank's file name parser reads from a receipt file's name. */
    public static IFileInfo fileInfo(String bankVersionId, String fileName) {
        return SpringContextUtil.getBean(FileParserRegister.class).getFileInfo(bankVersionId, fileName);
    }

    /** The context the program works in for a bank login of the tenant. */
    public static EBContext loginContext(String bankVersionId, String bankLoginId) {
        return EBContext.builder().customID(tenant).bankLoginID(bankLoginId).bankVersionID(bankVersionId).build();
    }

    /** Runs the code with the bank login's context set (e.g. a parser that reads the login's settings). */
    public static void inLoginContext(String bankVersionId, String bankLoginId, Runnable code) {
        // Set on this thread and always cleared, even when the code throws.
        EBContext.setContext(loginContext(bankVersionId, bankLoginId));
        try {
            code.run();
        } finally {
            EBContext.destroy();
        }
    }

    /** The service API's receipt query (ReceiptMethod) for the account and day (yyyyMMdd), in the bank login's context. */
    public static QueryReceiptResponse queryReceipts(String bankVersionId, String bankLoginId, String accNo, String day) {
        EBContext ctx = loginContext(bankVersionId, bankLoginId);
        EBContext.setContext(ctx);
        try {
            EBHeader header = new EBHeader();
            header.setAccNo(accNo);
            header.setCustomId(tenant);
            header.setBizType("receipt");
            QueryReceiptRequestBody body = new QueryReceiptRequestBody();
            // The same day as start and end limits the query to that one day.
            body.setStartDate(day);
            body.setEndDate(day);
            QueryReceiptRequest request = new QueryReceiptRequest();
            request.setHeader(header);
            request.setBody(body);
            return new ReceiptMethod().executeClientRequest(request, ctx);
        } finally {
            EBContext.destroy();
        }
    }
}
