/*
 * Tests the BOCOM_DC download, which takes one customer batch for the day and keeps only one
 * account's receipts from it. Before all tests, two receipts for ACC and one for another account
 * of the same customer are written for yesterday, then BocomDcFrontEnd.publish runs over the
 * folder. The SFTP server and file service both serve that folder. Each test empties the database,
 * logs in with only the customer number and a file route, and runs create then a single download.
 * The shared check expects just ACC's two receipts, renamed and backed up, with their name fields
 * parsed back.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.fileServiceWay;
import static kd.ebg.receipt.example.HostTestSupport.frontProxy;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
import static kd.ebg.receipt.example.HostTestSupport.runJobs;
import static kd.ebg.receipt.example.HostTestSupport.sftpWay;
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

import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.bocom.BocomDcFrontEnd;
import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;

/**
 * BOCOM_DC (003_dc) against its stand-in: the customer's batch zip of the day by SFTP or the front-end file service,
 * the account's zip inside it, its summary file and receipts.
 */
class BocomDcDownloadTest {

    private static final String BANK = "BOCOM_DC";
    private static final String LOGIN = "BOCOM_LOGIN_1";
    private static final String CUSTOM_NO = "BOCOM0001";
    /**
     * The account whose receipts the tests expect; OTHER_ACC's receipt must not be counted.
     */
    private static final String ACC = "310066123018010012345";
    /** Another account of the customer, in the same batch. */
    private static final String OTHER_ACC = "310066123018010099999";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * Eight-digit day with no separators, as used in stored names and backup paths.
     */
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 BOCOM receipt 2024001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 BOCOM receipt 2024002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static FolderSftpServer sftp;
    private static FrontFileService front;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // Bank names here are receipt number, sequence, amount, a flag and sometimes an opposite
        // account, joined by "_"; only the first three reach the stored name.
        folder.put(ACC, YESTERDAY, "2024001_1_150.00_D_6222001.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "2024002_1_2500.50_C.pdf", PDF_2);
        // OTHER_ACC gets the same bytes as PDF_1, so only the receipt count and names tell the two
        // accounts apart.
        folder.put(OTHER_ACC, YESTERDAY, "2024003_1_9.90_D.pdf", PDF_1);
        // Runs after all three put calls.
        BocomDcFrontEnd.publish(bankFolder, CUSTOM_NO, YESTERDAY);
        // No bank front end is started; the program only reads files from this folder by SFTP or
        // through the file service.
        sftp = FolderSftpServer.start(bankFolder, "bocom", "secret", 0);
        front = FrontFileService.start(bankFolder, 0);
    }

    @AfterAll
    static void stopBank() {
        sftp.close();
        front.close();
    }

    @BeforeEach
    void seed() {
        // An empty database before each test keeps downloadTask and detailFileNames to this test's
        // rows.
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadUnpacksTheBatchTakenBySftp() throws IOException {
        // The batch is read from the SFTP root with the same user and password the server was
        // started with.
        login(sftpWay(sftp.getPort(), "/", "bocom", "secret"));

        // Unlike some banks, one download run is enough to reach DOWNLOADED.
        runJobs("create", "download");

        assertReceiptsStored();
    }

    @Test
    void downloadUnpacksTheBatchTakenFromTheFrontEndFileService() throws IOException {
        login(fileServiceWay("/"));
        // Points the program at the file service's port before the jobs run.
        frontProxy(front.getPort());

        runJobs("create", "download");

        assertReceiptsStored();
    }

    private static void login(Map<String, String> fileWay) {
        // customNo is the only bank property this login needs.
        loginWithAccount(BANK, LOGIN, ACC, fileWay, Map.of("customNo", CUSTOM_NO));
    }

    private static void assertReceiptsStored() throws IOException {
        Map<String, Object> task = downloadTask();
        assertStatus(TaskStatus.DOWNLOADED, task);
        assertEquals(2, task.get("freceipt_num"));
        // Built as ACC_DAY_ plus the first three fields of the bank's name, so
        // "2024001_1_150.00_D_6222001.pdf" becomes ACC_DAY_2024001_1_150.00.pdf.
        String first = ACC + "_" + DAY + "_2024001_1_150.00.pdf";
        String second = ACC + "_" + DAY + "_2024002_1_2500.50.pdf";
        assertEquals(List.of(first, second), detailFileNames());
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, second)));

        // The receipt number parsed back joins the first two fields with "@", giving "2024002@1".
        IFileInfo parsed = fileInfo(BANK, second);
        assertEquals(ACC, parsed.getAccNo());
        assertEquals(YESTERDAY, parsed.getDate());
        assertEquals("2024002@1", parsed.getReceiptNo());
        assertEquals("2500.50", parsed.getAmount());
    }
}
