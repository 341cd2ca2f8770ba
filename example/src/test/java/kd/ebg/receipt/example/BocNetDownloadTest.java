/*
 * Runs the host program end to end against a local bank front end, an SFTP server and a front-end
 * file service. All three serve one temporary folder, seeded once before any test with two
 * receipts for yesterday and one statement PDF for last month. Each test starts from an empty
 * database, logs in with a set of bank properties, and runs the program's jobs by name through
 * HostTestSupport. It then checks the task and detail rows and the files those jobs leave behind.
 * The balance feedback test instead calls BalanceReconciliationMethod directly, under a context it
 * sets and must destroy afterwards.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.fileServiceWay;
import static kd.ebg.receipt.example.HostTestSupport.frontProxy;
import static kd.ebg.receipt.example.HostTestSupport.loginContext;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
import static kd.ebg.receipt.example.HostTestSupport.row;
import static kd.ebg.receipt.example.HostTestSupport.rows;
import static kd.ebg.receipt.example.HostTestSupport.runJob;
import static kd.ebg.receipt.example.HostTestSupport.runJobs;
import static kd.ebg.receipt.example.HostTestSupport.sftpWay;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.business.receipt.BalanceReconciliationMethod;
import kd.ebg.receipt.business.receipt.ReceiptDownloadMethod;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.constant.balanceReconciliation.BalanceReconciliationStatusEnum;
import kd.ebg.receipt.common.entity.EBHeader;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationRequestBody;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationResponse;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.boc.BocNetFrontEnd;
import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;

/**
 * BOC_NET (002_net) against its B2E stand-in: the receipt download (b2e0001 sign-in, b2e0500, the zip by SFTP or the
 * front-end file service), the statement pipeline (b2e0358, b2e0359), the reconciliation API key and the balance
 * feedback (b2e0360).
 */
class BocNetDownloadTest {

    private static final String BANK = "BOC_NET";
    private static final String LOGIN = "BOC_LOGIN_1";
    private static final String CUSTID = "BOC0001";
    private static final String PASSWORD = "pw-0001";
    private static final String ACC = "104100000001";
    /**
     * Computed once, when the class loads, so every test and the seeded folder agree on the same
     * day even if a run crosses midnight.
     */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * BASIC_ISO_DATE gives eight digits (year, month, day) with no separators; this is the form
     * used in receipt names and backup paths.
     */
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /** Statements are monthly: the statement task of a login is for the previous month, dated its first day. */
    private static final LocalDate LAST_MONTH = LocalDate.now().minusMonths(1).withDayOfMonth(1);
    /**
     * Used in the statement's folder and file name, in the expected reconciliation number "ST" +
     * MONTH + ACC, and as the feedback's year-month.
     */
    private static final String MONTH = LAST_MONTH.format(DateTimeFormatter.ofPattern("yyyyMM"));
    /**
     * Stored files are later compared with these arrays byte for byte, so each receipt's content
     * is kept distinct.
     */
    private static final byte[] PDF_1 = "%PDF-1.4 BOC receipt R0001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 BOC receipt R0002".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] STATEMENT = "%PDF-1.4 BOC statement".getBytes(StandardCharsets.US_ASCII);

    /**
     * Static, so JUnit creates one directory for the whole class, shared by every test and all
     * three servers.
     */
    @TempDir
    static Path bankFolder;
    private static BocNetFrontEnd bank;
    private static FolderSftpServer sftp;
    private static FrontFileService front;

    @BeforeAll
    static void startProgramAndBank() throws IOException {
        // The program is booted before any server starts or any receipt is written.
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "R0001.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "R0002.pdf", PDF_2);
        // Files.createDirectories returns the directory it made, so the statement lands at
        // ACC/MONTH/ACC_MONTH.pdf, the name later expected in ffile_name.
        Files.write(Files.createDirectories(bankFolder.resolve(ACC).resolve(MONTH)).resolve(ACC + "_" + MONTH + ".pdf"), STATEMENT);
        // Port 0 lets each server pick a free port; tests read it back with getPort and pass it in
        // the login properties. CUSTID and PASSWORD are the values login sends as custid and
        // oprpwd.
        bank = BocNetFrontEnd.start(0, bankFolder, CUSTID, PASSWORD);
        // The user "boc" and password "secret" are the credentials every sftpWay call in this
        // class passes.
        sftp = FolderSftpServer.start(bankFolder, "boc", "secret", 0);
        front = FrontFileService.start(bankFolder, 0);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
        sftp.close();
        front.close();
    }

    /**
     * A fresh database before each test keeps one test's task and detail rows from reaching the
     * next, since row(...) reads a single row without filtering.
     */
    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadTakesTheDaysZipBySftpAndStoresItsReceipts() throws IOException {
        // The SFTP route reads the zip from BocNetFrontEnd.OUT_DIR under the server root.
        login(sftpWay(sftp.getPort(), "/" + BocNetFrontEnd.OUT_DIR, "boc", "secret"));

        runJobs("create", "download");
        // After the first download run only the zip's name is recorded, and the task stops at
        // COMPLETED; the second run below fetches the zip and unpacks it.
        assertEquals(id(TaskStatus.COMPLETED.getId()), downloadTask().get("fstatus"), "the fetch-list step asks to stop after it");
        String zip = String.valueOf(row("SELECT ffile_name FROM t_receipt_detail").get("ffile_name"));
        // Only the account-and-day prefix and the .zip suffix are checked; the part between them
        // is not.
        assertTrue(zip.startsWith(ACC + "_" + DAY + "_") && zip.endsWith(".zip"), zip);
        runJob("download");

        assertReceiptsStored();
    }

    @Test
    void downloadTakesTheZipFromTheFrontEndFileService() throws IOException {
        login(fileServiceWay(BocNetFrontEnd.OUT_DIR));
        // Points the program at the file service's port; this must happen before the jobs run.
        frontProxy(front.getPort());

        // The same three runs as the SFTP test, without the check between the two downloads.
        runJobs("create", "download", "download");

        assertReceiptsStored();
    }

    @Test
    void statementPipelineDownloadsAndUploadsTheMonthsStatement() throws Exception {
        statementLogin();

        // download_reconciliation is run twice before status_reconciliation, and only then is the
        // task expected at FINISH.
        runJobs("create_reconciliation", "download_reconciliation", "download_reconciliation", "status_reconciliation");

        Map<String, Object> task = row("SELECT * FROM t_reconcilia_download_task");
        // The task date is the first day of the previous month, read back from the database as a
        // java.sql.Date.
        assertEquals(java.sql.Date.valueOf(LAST_MONTH), task.get("ftrans_date"));
        // fexp_msg is shown on failure, so a broken run reports the program's own error text.
        assertEquals(id(TaskStatus.FINISH.getId()), task.get("fstatus"), String.valueOf(task.get("fexp_msg")));
        Map<String, Object> detail = row("SELECT * FROM t_reconciliation_detail WHERE frefid = ?", String.valueOf(task.get("fid")));
        assertEquals(ACC + "_" + MONTH + ".pdf", detail.get("ffile_name"));
        // This number is the one the balance feedback test sends as a known statement.
        assertEquals("ST" + MONTH + ACC, detail.get("freconciliation_no"));
        assertEquals(MONTH, detail.get("fyear_month"));
        // Taken from the conagrno login property.
        assertEquals("C0001", detail.get("fprotocol_no"));
        // fbank_file_path holds a full path to the downloaded copy, which must match the seeded
        // statement exactly.
        assertArrayEquals(STATEMENT, Files.readAllBytes(Paths.get(String.valueOf(detail.get("fbank_file_path")))));

        runJob("upload_reconciliation");
        task = row("SELECT * FROM t_reconcilia_download_task WHERE fid = ?", task.get("fid"));
        assertEquals(id(UploadTaskStatusEnum.UPLOAD_SUCCESS.getId()), task.get("fupload_flag"));
        String uploaded = String.valueOf(row("SELECT fupload_file_name FROM t_reconciliation_detail WHERE fid = ?", detail.get("fid"))
                .get("fupload_file_name"));
        // The uploaded copy is looked up by its upload name under the directory named by the
        // ebg.fileservice.dir system property.
        assertArrayEquals(STATEMENT, Files.readAllBytes(Paths.get(System.getProperty("ebg.fileservice.dir"), uploaded)));
    }

    @Test
    void reconciliationKeyRunsTheStatementStepAskedFor() throws Exception {
        statementLogin();
        QueryReceiptRequest request = new QueryReceiptRequest();
        // extData names the statement step to run; here only the task-creating step is asked for.
        request.setExtData("create_reconciliation");

        new ReceiptDownloadMethod().executeClientRequest(request, loginContext(BANK, LOGIN));
        // The query below runs only after HostTestSupport.awaitTasks returns.
        HostTestSupport.awaitTasks();

        assertFalse(rows("SELECT fid FROM t_reconcilia_download_task WHERE fstatus = ?", id(TaskStatus.CREATE.getId())).isEmpty());
    }

    @Test
    void balanceFeedbackIsAnsweredByTheBank() {
        statementLogin();
        EBContext ctx = loginContext(BANK, LOGIN);
        // The context is set on the calling thread and destroyed in finally, so it does not carry
        // over into later tests.
        EBContext.setContext(ctx);
        try {
            // Agreement (status Y) carries no difference or adjust cause. The bank's code and
            // message are checked, and the reconciliation number must come back unchanged.
            BalanceReconciliationResponse agreed = new BalanceReconciliationMethod().executeClientRequest(
                    feedback("ST" + MONTH + ACC, BalanceReconciliationStatusEnum.Y.getCode(), null), ctx);
            assertEquals(BocNetFrontEnd.SUCCESS, agreed.getBody().getBankResponseCode(), agreed.getBody().getBankResponseMsg());
            assertEquals("ST" + MONTH + ACC, agreed.getBody().getReconciliationNo());

            // A disagreement (status N) with a difference of 12.50, which also makes feedback set
            // an adjust cause.
            BalanceReconciliationResponse differs = new BalanceReconciliationMethod().executeClientRequest(
                    feedback("ST" + MONTH + ACC, BalanceReconciliationStatusEnum.N.getCode(), "12.50"), ctx);
            assertEquals(BocNetFrontEnd.SUCCESS, differs.getBody().getBankResponseCode(), differs.getBody().getBankResponseMsg());

            // "999" takes the place of the account, so the number matches no statement and the
            // bank answers ERR_STATEMENT.
            BalanceReconciliationResponse unknown = new BalanceReconciliationMethod().executeClientRequest(
                    feedback("ST" + MONTH + "999", BalanceReconciliationStatusEnum.Y.getCode(), null), ctx);
            assertEquals(BocNetFrontEnd.ERR_STATEMENT, unknown.getBody().getBankResponseCode());
        } finally {
            EBContext.destroy();
        }
    }

    /**
     * The file route varies by test, while the exchange properties are fixed: loopback address,
     * the bank's port, statement support switched on, and C0001 as conagrno.
     */
    private static void login(Map<String, String> fileWay) {
        loginWithAccount(BANK, LOGIN, ACC, fileWay, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()),
                "custid", CUSTID, "cusopr", "OP01", "oprpwd", PASSWORD, "isSupportReconciliation", "true", "conagrno", "C0001"));
    }

    private static void statementLogin() {
        // Statement tests always use the SFTP route.
        login(sftpWay(sftp.getPort(), "/" + BocNetFrontEnd.OUT_DIR, "boc", "secret"));
    }

    /**
     * Shared by both receipt tests. Detail names join DAY, ACC and the bank's file name with "+",
     * listed R0001 before R0002. fileInfo must parse such a name back into its account, date and
     * receipt number, the file name without ".pdf".
     */
    private static void assertReceiptsStored() throws IOException {
        Map<String, Object> task = downloadTask();
        assertStatus(TaskStatus.DOWNLOADED, task);
        assertEquals(2, task.get("freceipt_num"));
        String first = DAY + "+" + ACC + "+R0001.pdf";
        assertEquals(List.of(first, DAY + "+" + ACC + "+R0002.pdf"), detailFileNames());
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, DAY + "+" + ACC + "+R0002.pdf")));

        IFileInfo parsed = fileInfo(BANK, first);
        assertEquals(ACC, parsed.getAccNo());
        assertEquals(YESTERDAY, parsed.getDate());
        assertEquals("R0001", parsed.getReceiptNo());
    }

    /**
     * Builds a feedback request for ACC and MONTH with a fixed balance of 1000.00. An adjust cause
     * is set only when a difference is given, so a null difference leaves both fields null.
     */
    private static BalanceReconciliationRequest feedback(String reconciliationNo, String status, String difference) {
        BalanceReconciliationRequest request = new BalanceReconciliationRequest();
        EBHeader header = new EBHeader();
        header.setAccNo(ACC);
        request.setHeader(header);
        BalanceReconciliationRequestBody body = new BalanceReconciliationRequestBody();
        body.setReconciliationNo(reconciliationNo);
        body.setReconciliationYearMonth(MONTH);
        body.setBalanceStatus(status);
        body.setBalance("1000.00");
        body.setDifferenceBalance(difference);
        body.setAdjustCause(difference == null ? null : "在途款项");
        request.setBody(body);
        return request;
    }

    /**
     * The status columns are compared as text, so numeric enum ids are turned into their decimal
     * strings.
     */
    private static String id(int id) {
        return String.valueOf(id);
    }
}
