package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.fileServiceWay;
import static kd.ebg.receipt.example.HostTestSupport.frontProxy;
import static kd.ebg.receipt.example.HostTestSupport.inLoginContext;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.icbc.IcbcOpaPushFolder;

/**
 * ICBC_OPA (020_opa) against the bank's push folder: the day's zips (head-office new layout) by SFTP or the front-end
 * file service, unzipped into the account's receipts.
 */
class IcbcOpaDownloadTest {

    private static final String BANK = "ICBC_OPA";
    private static final String LOGIN = "ICBC_OPA_LOGIN_1";
    /**
     * Passed to the packer and written as the login's userID row.
     */
    private static final String CIS = "040690000600123";
    private static final String ACC = "3602004409001385770";
    /**
     * Another account's receipt for the same day, packed into the same push folder.
     */
    private static final String OTHER_ACC = "3602004409001385999";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * The two contents differ, so each byte comparison shows which receipt landed under which
     * name.
     */
    private static final byte[] PDF_1 = "%PDF-1.4 ICBC receipt 20317000106".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 ICBC receipt 20317000107".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    @TempDir
    static Path pushFolder;
    private static FolderSftpServer sftp;
    private static FrontFileService front;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "20317000106.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "20317000107.pdf", PDF_2);
        folder.put(OTHER_ACC, YESTERDAY, "20317000108.pdf", PDF_2);
        // A receipt of an earlier day, packed alongside the others.
        folder.put(ACC, YESTERDAY.minusDays(1), "20317000001.pdf", PDF_1);
        // The layout given here must match the login's pushFileType config row in login().
        IcbcOpaPushFolder.pack(bankFolder, pushFolder, CIS, "MASTER_NEW_VERSION");
        // The user and password are the ones the SFTP test passes to sftpWay; port 0 leaves the
        // port choice to the server, which is read back by getPort().
        sftp = FolderSftpServer.start(pushFolder, "icbc", "secret", 0);
        front = FrontFileService.start(pushFolder, 0);
    }

    @AfterAll
    static void stopBank() {
        sftp.close();
        front.close();
    }

    @Test
    void downloadTakesTheDaysZipBySftpAndKeepsTheAccountsReceipts() throws IOException {
        // "/" is the root of pushFolder, the folder both servers serve.
        login(sftpWay(sftp.getPort(), "/", "icbc", "secret"));

        // runJobs waits for the create job's tasks before it starts the download job.
        runJobs("create", "download");

        assertReceiptsStored();
    }

    @Test
    void downloadTakesTheDaysZipFromTheFrontEndFileService() throws IOException {
        login(fileServiceWay("/"));
        // This must come after login(), because login() switches to a new database and a row
        // written earlier would stay in the old one.
        frontProxy(front.getPort());

        runJobs("create", "download");

        assertReceiptsStored();
    }

    private static void login(Map<String, String> fileWay) {
        HostTestSupport.freshDatabase();
        // The two maps are merged into one set of config rows for the login.
        loginWithAccount(BANK, LOGIN, ACC, fileWay, Map.of("userID", CIS, "pushFileType", "MASTER_NEW_VERSION"));
    }

    private static void assertReceiptsStored() throws IOException {
        // downloadTask() fails unless exactly one task row exists.
        assertStatus(TaskStatus.DOWNLOADED, downloadTask());
        // Expected stored name: account, DAY in yyyyMMdd, receipt number, a fixed segment, then a
        // sequence number (00001 here, 00002 for the second receipt).
        String first = ACC + "_" + DAY + "_20317000106_0000#0001#00001#00000001_00001.pdf";
        String second = ACC + "_" + DAY + "_20317000107_0000#0001#00001#00000001_00002.pdf";
        // Only the first two names in name order are checked.
        assertEquals(List.of(first, second), detailFileNames().subList(0, 2));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, second)));

        // the parser reads the receipt number by the bank login's push layout
        inLoginContext(BANK, LOGIN, () -> assertEquals("20317000107", fileInfo(BANK, second).getReceiptNo()));
    }
}
