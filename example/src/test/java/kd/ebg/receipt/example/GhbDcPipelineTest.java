/*
 * Runs each stage of the scheduled receipt jobs against a GHB_DC front end that serves two receipt
 * PDFs for yesterday from a temporary folder. Before each test the database is reset and one bank
 * login with account ACC is set up pointing at that front end. Tests then run jobs by name through
 * HostTestSupport and check the rows of t_receipt_download_task and t_receipt_detail, the
 * backed-up files, the host file service folder and the message outbox. Each stage needs the rows
 * the earlier ones leave, so tests chain jobs through runJobs or runToFinish. The bank process and
 * its folder are shared by all tests, and only the database is reset between them.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.account;
import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.bankLogin;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.frontProxy;
import static kd.ebg.receipt.example.HostTestSupport.loginContext;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
import static kd.ebg.receipt.example.HostTestSupport.row;
import static kd.ebg.receipt.example.HostTestSupport.rows;
import static kd.ebg.receipt.example.HostTestSupport.runJob;
import static kd.ebg.receipt.example.HostTestSupport.runJobs;
import static kd.ebg.receipt.example.HostTestSupport.sftpWay;
import static kd.ebg.receipt.example.HostTestSupport.sql;
import static kd.ebg.receipt.example.HostTestSupport.transactionDetail;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

import kd.ebg.receipt.business.receipt.ReceiptDownloadMethod;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.ghb.GhbDcFrontEnd;

/**
 * The scheduled receipt pipeline (create, download, status, integrity, match, upload, retry, the monitors) and the
 * on-demand run, on the reference bank GHB_DC against its stand-in.
 */
class GhbDcPipelineTest {

    private static final String BANK = "GHB_DC";
    private static final String LOGIN = "GHB_LOGIN_1";
    private static final String CUSTNO = "GHB0001";
    private static final String ACC = "6222000100010001";
    /** An account the bank does not hold: its list request is refused. */
    private static final String UNKNOWN_ACC = "6222000100019999";
    /**
     * Computed once when the class loads. The create job is expected to make a task for this day,
     * and tasks, folders and file names are all checked against it.
     */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * BASIC_ISO_DATE gives eight digits with no separators, the form used in stored file names and
     * backup paths.
     */
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * Short payloads that begin like PDFs. Downloaded, backed-up and uploaded files are compared
     * byte for byte against them.
     */
    private static final byte[] PDF_1 = "%PDF-1.4 receipt 88001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 receipt 88002".getBytes(StandardCharsets.US_ASCII);

    /**
     * JUnit fills this static field before BeforeAll runs, and the folder lasts for the whole
     * class.
     */
    @TempDir
    static Path bankFolder;
    private static GhbDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // The first name carries serial, amount, a D flag and an opposite account. The second
        // carries serial, amount and a C flag only.
        folder.put(ACC, YESTERDAY, "88001_100.00_D_6222999900001111.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "88002_2500.50_C.pdf", PDF_2);
        // Port 0 lets the server take a free port, which is read back with getPort. CUSTNO is the
        // customer number the bank is started with.
        bank = GhbDcFrontEnd.start(0, bankFolder, CUSTNO);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
        // The login's settings point the host at the bank on localhost at its port, with the same
        // customer number.
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "CUSTNO", CUSTNO));
    }

    @Test
    void createMakesTheDaysTaskForEachReceiptAccount() {
        runJob("create");

        Map<String, Object> task = downloadTask(ACC);
        assertEquals(java.sql.Date.valueOf(YESTERDAY), task.get("ftrans_date"));
        assertStatus(TaskStatus.CREATE, task);
        assertEquals(LOGIN, task.get("login"));
        assertEquals(HostTestSupport.tenant(), task.get("fcustom_id"));
        assertEquals(id(UploadTaskStatusEnum.UN_UPLOAD.getId()), task.get("fupload_flag"));

        // A second create on the same day must leave exactly one task row, so create does not
        // duplicate a task for an account and day.
        runJob("create");
        assertEquals(1, rows("SELECT fid FROM t_receipt_download_task").size(), "a second run adds no task for the same day");
    }

    @Test
    void downloadFetchesTheListAndTheFilesFromTheBank() throws IOException {
        runJobs("create", "download");

        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        // Two files in the day's folder give a freceipt_num of 2.
        assertEquals(2, task.get("freceipt_num"));
        List<Map<String, Object>> details = rows("SELECT ffile_name, fstatus, frefid FROM t_receipt_detail ORDER BY ffile_name");
        // Stored names are account_day_serial_amount.pdf. The flag and opposite account in the
        // bank's names are dropped.
        assertEquals(ACC + "_" + DAY + "_88001_100.00.pdf", details.get(0).get("ffile_name"));
        assertEquals(ACC + "_" + DAY + "_88002_2500.50.pdf", details.get(1).get("ffile_name"));
        // frefid holds the owning task's fid as text.
        assertEquals(String.valueOf(task.get("fid")), details.get(0).get("frefid"));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, ACC + "_" + DAY + "_88001_100.00.pdf")));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, ACC + "_" + DAY + "_88002_2500.50.pdf")));
    }

    @Test
    void aRefusedListRequestLeavesTheTaskForRetryWithTheBanksReason() {
        // The second account is unknown to the bank, so its list request is refused while ACC's
        // succeeds in the same download run.
        account(LOGIN, UNKNOWN_ACC);
        runJobs("create", "download");

        Map<String, Object> refused = downloadTask(UNKNOWN_ACC);
        assertStatus(TaskStatus.RETRYING, refused);
        assertTrue(String.valueOf(refused.get("fexp_msg")).contains(GhbDcFrontEnd.ERR_ACCOUNT), String.valueOf(refused.get("fexp_msg")));
        assertEquals(id(TaskStatus.DOWNLOADED.getId()), downloadTask(ACC).get("fstatus"), "the other account's task is not held up");
    }

    @Test
    void statusRetriesAFailedTaskUntilTheLimitThenMarksItFailed() {
        account(LOGIN, UNKNOWN_ACC);
        transactionDetail(UNKNOWN_ACC, YESTERDAY.toString(), "any");
        runJobs("create", "download");

        runJob("status");
        // One status pass sends the failed task back to CREATE and records fredo as 1.
        assertStatus(TaskStatus.CREATE, downloadTask(UNKNOWN_ACC));
        assertEquals("1", downloadTask(UNKNOWN_ACC).get("fredo"));

        // After enough rounds the task ends FAILED with fredo 3, still carrying the bank's account
        // error text.
        failUntilStatusGivesUp();
        Map<String, Object> failed = downloadTask(UNKNOWN_ACC);
        assertStatus(TaskStatus.FAILED, failed);
        assertEquals("3", failed.get("fredo"));
        assertTrue(String.valueOf(failed.get("fexp_msg")).contains(GhbDcFrontEnd.ERR_ACCOUNT), String.valueOf(failed.get("fexp_msg")));
    }

    @Test
    void integrityCountsTheTransactionsAndParsesTheReceipts() {
        // A transaction detail whose key matches no receipt. fdetail_num counts it as the day's
        // one transaction.
        transactionDetail(ACC, YESTERDAY.toString(), "unrelated");
        runJobs("create", "download", "integrity");

        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.CHECKED, task);
        assertEquals(1, task.get("fdetail_num"));
        // the default match rule: accNo-oppAccNo-transDate-amount-cdFlag-serialNo, "e" where the file name has no value
        assertEquals(ACC + "-e-" + DAY + "-100.00-e-88001",
                row("SELECT fdetail_no FROM t_receipt_detail WHERE ffile_name LIKE '%88001%'").get("fdetail_no"));
    }

    @Test
    void matchPairsReceiptsWithTransactionDetailsByTheMatchRule() {
        // This detail's key is exactly the one integrity derives for receipt 88001, so only that
        // receipt matches. 88002 has no detail and ends FAIL.
        transactionDetail(ACC, YESTERDAY.toString(), ACC + "-e-" + DAY + "-100.00-e-88001");
        runJobs("create", "download", "integrity", "match");

        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.FINISH, task);
        assertEquals(1, task.get("fmatch_num"));
        Map<String, Object> matched = row("SELECT fmatch_flag, fdetail_id FROM t_receipt_detail WHERE ffile_name LIKE '%88001%'");
        assertEquals(id(MatchStatusEnum.SUCCESS.getId()), matched.get("fmatch_flag"));
        assertEquals(String.valueOf(row("SELECT fid FROM t_aqap_bd_detailinfo").get("fid")), matched.get("fdetail_id"));
        assertEquals(id(MatchStatusEnum.FAIL.getId()),
                row("SELECT fmatch_flag FROM t_receipt_detail WHERE ffile_name LIKE '%88002%'").get("fmatch_flag"));
    }

    @Test
    void uploadHandsTheReceiptFilesToTheHostFileService() throws IOException {
        runToFinish();
        runJob("upload");

        assertEquals(id(UploadTaskStatusEnum.UPLOAD_SUCCESS.getId()), downloadTask(ACC).get("fupload_flag"));
        assertEquals(2, downloadTask(ACC).get("fupload_num"));
        Map<String, Object> detail = row("SELECT fupload_flag, fupload_file_name FROM t_receipt_detail WHERE ffile_name LIKE '%88001%'");
        assertEquals(id(UploadStatusEnum.UPLOAD_SUCCESS.getId()), detail.get("fupload_flag"));
        // ebg.fileservice.dir is the folder the host file service writes to, and the stored file
        // name comes from the detail row.
        Path uploaded = Paths.get(System.getProperty("ebg.fileservice.dir"), String.valueOf(detail.get("fupload_file_name")));
        assertArrayEquals(PDF_1, Files.readAllBytes(uploaded));
    }

    @Test
    void retryDownloadsAgainATaskWhoseFilesAllFailedToUpload() throws IOException {
        runToFinish();
        // Deleting both backup files makes every upload of the task fail, which is the case retry
        // acts on.
        Files.delete(bakFile(BANK, ACC, DAY, ACC + "_" + DAY + "_88001_100.00.pdf"));
        Files.delete(bakFile(BANK, ACC, DAY, ACC + "_" + DAY + "_88002_2500.50.pdf"));
        runJob("upload");
        assertEquals(id(UploadTaskStatusEnum.UPLOAD_FAIL.getId()), downloadTask(ACC).get("fupload_flag"));

        // Retry returns the task to CREATE and resets its upload flag, so the next download
        // fetches the files again and restores the backups.
        runJob("retry");
        assertStatus(TaskStatus.CREATE, downloadTask(ACC));
        assertEquals(id(UploadTaskStatusEnum.UN_UPLOAD.getId()), downloadTask(ACC).get("fupload_flag"));
        runJob("download");
        assertStatus(TaskStatus.DOWNLOADED, downloadTask(ACC));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, ACC + "_" + DAY + "_88001_100.00.pdf")));
    }

    @Test
    void connectMonitorRecordsEachLoginsReceiptSource(@TempDir Path frontFolder) {
        // try-with-resources stops both servers once the monitor job has run. The asserts
        // afterwards read only the stored monitor rows.
        try (FolderSftpServer sftp = FolderSftpServer.start(bankFolder, "receipts", "secret", 0);
             FrontFileService front = FrontFileService.start(frontFolder, 0)) {
            // Two SFTP logins against the same server that differ only in the password, so one
            // connects and one is refused.
            bankLogin(BANK, "SFTP_LOGIN", sftpWay(sftp.getPort(), "/", "receipts", "secret"));
            bankLogin(BANK, "BAD_SFTP_LOGIN", sftpWay(sftp.getPort(), "/", "receipts", "wrong"));
            // the front-end machine of the tenant (bank_login way): its proxy address
            frontProxy(front.getPort());
            runJob("connect_monitor");
        }

        assertEquals("SUCCESS", monitor("SFTP_LOGIN").get("fstatus"));
        assertEquals("sftp", monitor("SFTP_LOGIN").get("fpush_way"));
        assertEquals("FAIL", monitor("BAD_SFTP_LOGIN").get("fstatus"));
        assertTrue(!String.valueOf(monitor("BAD_SFTP_LOGIN").get("fexp_msg")).isBlank());
        assertEquals("SUCCESS", monitor(LOGIN).get("fstatus"));
        assertEquals("bank_login", monitor(LOGIN).get("fpush_way"));
    }

    @Test
    void deletionReportSendsYesterdaysTasksThatFailedWithReceiptsMissing() throws IOException {
        // Alerts for missing receipts go by email. The messages are read below from the file named
        // by ebg.message.outbox.
        HostTestSupport.businessConfig("receiptAlert", "email");
        HostTestSupport.businessConfig("receiptEmail", "treasury@example.com");
        // a transaction the bank has no receipt for: the finished task misses a receipt
        transactionDetail(ACC, YESTERDAY.toString(), "no-receipt");
        runToFinish();
        // its files fail to upload, it is downloaded again, and now the bank refuses the customer number
        Files.delete(bakFile(BANK, ACC, DAY, ACC + "_" + DAY + "_88001_100.00.pdf"));
        Files.delete(bakFile(BANK, ACC, DAY, ACC + "_" + DAY + "_88002_2500.50.pdf"));
        runJobs("upload", "retry");
        // Changing the stored CUSTNO makes the bank refuse the next download, leaving the task
        // RETRYING with the bank's customer error.
        sql("UPDATE t_aqap_bank_login_config SET fbank_config_value = 'GHB9999' WHERE fbank_config_id = 'CUSTNO'");
        runJob("download");
        assertStatus(TaskStatus.RETRYING, downloadTask(ACC));

        runJob("receipt_deletion_report_monitor");
        String outbox = Files.readString(Paths.get(System.getProperty("ebg.message.outbox")), StandardCharsets.UTF_8);
        assertTrue(outbox.contains("email treasury@example.com"), outbox);
        assertTrue(outbox.contains(ACC), outbox);
        assertTrue(outbox.contains(GhbDcFrontEnd.ERR_CUSTOMER), outbox);
    }

    @Test
    void receiptDownloadMethodRunsTheJobOfTheTypeInExtData() throws Exception {
        // extData names the job type, here create, which ReceiptDownloadMethod runs for the given
        // login.
        QueryReceiptRequest request = new QueryReceiptRequest();
        request.setExtData("create");

        new ReceiptDownloadMethod().executeClientRequest(request, loginContext(BANK, LOGIN));
        // Waits for the work that the call hands off before the task row is read.
        HostTestSupport.awaitTasks();

        assertStatus(TaskStatus.CREATE, downloadTask(ACC));
    }

    private static void runToFinish() {
        runJobs("create", "download", "integrity", "match");
        assertStatus(TaskStatus.FINISH, downloadTask(ACC));
    }

    /** download and status runs until the status job stops retrying the unknown account's task. */
    private static void failUntilStatusGivesUp() {
        // At most five rounds, so the loop ends even if the task never reaches FAILED. The status
        // is read again before each round.
        for (int i = 0; i < 5 && !id(TaskStatus.FAILED.getId()).equals(downloadTask(UNKNOWN_ACC).get("fstatus")); i++) {
            runJobs("download", "status");
        }
    }

    private static Map<String, Object> monitor(String login) {
        // The monitor row is found through the bank login's number by joining on its id.
        return row("SELECT m.* FROM t_receipt_connect_monitor m JOIN t_aqap_bank_login l ON l.fid = m.fbank_login WHERE l.fnumber = ?", login);
    }

    /**
     * Status columns come back as text, so enum ids are turned into strings before comparing.
     */
    private static String id(int id) {
        return String.valueOf(id);
    }
}
