package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.frontProxy;
import static kd.ebg.receipt.example.HostTestSupport.inLoginContext;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
import static kd.ebg.receipt.example.HostTestSupport.row;
import static kd.ebg.receipt.example.HostTestSupport.runJob;
import static kd.ebg.receipt.example.HostTestSupport.runJobs;
import static kd.ebg.receipt.example.HostTestSupport.sftpWay;
import static kd.ebg.receipt.example.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import kd.bos.id.ID;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.abc.AbcDcFrontEnd;
import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;

/**
 * ABC_DC (001_dc) against its stand-in, pull mode: a past day's bundle named by CMRA25 and taken by SFTP; today's
 * receipts by CQRA10 (the detail file) and CMRA76 per transaction, taken from the front-end file service.
 */
class AbcDcDownloadTest {

    private static final String BANK = "ABC_DC";
    private static final String LOGIN = "ABC_LOGIN_1";
    private static final String CORP_NO = "ABC0001";
    private static final String ACC = "6228480012345678901";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * BASIC_ISO_DATE gives the compact yyyyMMdd form that appears in both the bundle name and the
     * stored receipt names.
     */
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final LocalDate TODAY = LocalDate.now();
    private static final String TODAY_DAY = TODAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * Each PDF's bytes differ by journal number, so the byte comparisons show that every file was
     * stored under its own name.
     */
    private static final byte[] PDF_1 = "%PDF-1.4 ABC receipt 10023".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 ABC receipt 10024".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_3 = "%PDF-1.4 ABC receipt 20031".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_4 = "%PDF-1.4 ABC receipt 20032".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static AbcDcFrontEnd bank;
    private static FolderSftpServer sftp;
    private static FrontFileService front;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // Names begin with the journal number. The expected stored names keep only that number, so
        // "10023_150.00_6222001.pdf" becomes ACC-day-10023.pdf.
        folder.put(ACC, YESTERDAY, "10023_150.00_6222001.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "10024_2500.50.pdf", PDF_2);
        folder.put(ACC, TODAY, "20031_88.00_6222002.pdf", PDF_3);
        folder.put(ACC, TODAY, "20032_99.00.pdf", PDF_4);
        bank = AbcDcFrontEnd.start(0, bankFolder, CORP_NO);
        sftp = FolderSftpServer.start(bankFolder, "abc", "secret", 0);
        front = FrontFileService.start(bankFolder, 0);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
        sftp.close();
        front.close();
    }

    @BeforeEach
    void seed() {
        // A fresh database keeps one test's task and detail rows from changing the other test's
        // receipt count and its list of file names.
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadTakesThePastDaysBundleBySftp() throws IOException {
        login(sftpWay(sftp.getPort(), "/", "abc", "secret"));

        // After the first pass the task is COMPLETED, with one detail row naming the bundle
        // CORP_NO_DAY.zip. A second download pass is needed to reach DOWNLOADED with the two
        // receipt files.
        runJobs("create", "download");
        assertStatus(TaskStatus.COMPLETED, downloadTask());
        assertEquals(CORP_NO + "_" + DAY + ".zip", row("SELECT ffile_name FROM t_receipt_detail").get("ffile_name"));
        runJob("download");

        assertReceiptsStored(DAY, "10023", PDF_1, "10024", PDF_2);
    }

    @Test
    void todaysReceiptsComeByTransactionFromTheFrontEndFileService() throws IOException {
        // Today's receipts are fetched through the bank login rather than SFTP, with the front-end
        // file service at proxy path "/" and same-day receipts switched on.
        login(Map.of("receipt_achieve_way", "bank_login", "front_proxy_path", "/", "is_support_today_receipt", "true"));
        frontProxy(front.getPort());
        // CQRA10 carries the account's area code (from its province) and the bank's currency code
        sql("UPDATE t_aqap_bank_acnt SET fprovince = '北京' WHERE fnumber = ?", ACC);
        sql("INSERT INTO t_aqap_bank_currency (fid, fnumber, fbank_version, fbank_currency)"
                + " VALUES (?, 'CNY', (SELECT fid FROM t_aqap_bank WHERE fnumber = ?), '01')", ID.genLongId(), BANK);

        // This follows the same two-stage pattern as the SFTP test: create and download, then
        // download again to store the files.
        runJobs("today_create", "today_download");
        assertStatus(TaskStatus.COMPLETED, downloadTask());
        runJob("today_download");

        assertReceiptsStored(TODAY_DAY, "20031", PDF_3, "20032", PDF_4);
    }

    private static void login(Map<String, String> fileWay) {
        loginWithAccount(BANK, LOGIN, ACC, fileWay, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()),
                "exchangeProtocol", "tcp", "charset", "GBK", "CorpNo", CORP_NO, "OpNo", "OP01", "abcPushMode", "false",
                "isPushedFromMaster", "false"));
    }

    private static void assertReceiptsStored(String day, String jrn1, byte[] pdf1, String jrn2, byte[] pdf2) throws IOException {
        Map<String, Object> task = downloadTask();
        assertStatus(TaskStatus.DOWNLOADED, task);
        assertEquals(2, task.get("freceipt_num"));
        // For example, journal 10023 is expected as "6228480012345678901-" followed by the day,
        // then "-10023.pdf".
        String first = ACC + "-" + day + "-" + jrn1 + ".pdf";
        String second = ACC + "-" + day + "-" + jrn2 + ".pdf";
        // List equality also fixes the order, so the first journal's file must come before the
        // second's.
        assertEquals(List.of(first, second), detailFileNames());
        assertArrayEquals(pdf1, Files.readAllBytes(bakFile(BANK, ACC, day, first)));
        assertArrayEquals(pdf2, Files.readAllBytes(bakFile(BANK, ACC, day, second)));

        // the parser reads the login's layout setting from the context
        inLoginContext(BANK, LOGIN, () -> {
            // The second stored name is parsed back, and the account, day and journal number must
            // all be recovered from it.
            IFileInfo parsed = fileInfo(BANK, second);
            assertEquals(ACC, parsed.getAccNo());
            assertEquals(day, parsed.getDate().format(DateTimeFormatter.BASIC_ISO_DATE));
            assertEquals(jrn2, parsed.getReceiptNo());
        });
    }
}
