/*
 * Runs the SPDB_DC download end to end once per push way, API and SFTP, and checks that both ways
 * store the same two receipts. The @BeforeAll setup boots the program once and writes two PDFs for
 * yesterday into a bank folder. It then starts the signing and file server on that folder and
 * packs the receipts into zips in a second folder, which an SFTP server serves. Each test resets
 * the database inside login, runs the create and download jobs, and hands over to the shared
 * assertion.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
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
import stubs.banks.common.ReceiptFolder;
import stubs.banks.spdb.SpdbDcBisafe;

/**
 * SPDB_DC (024_dc) against its bisafe stand-in: the day's receipt zip by the signed WJ01 file transaction (push way API)
 * or from the SFTP push folder (push way SFTP), unzipped into the account's receipts. The module has no file-name parser.
 */
class SpdbDcDownloadTest {

    private static final String BANK = "SPDB_DC";
    private static final String LOGIN = "SPDB_LOGIN_1";
    private static final String ACC = "97680154740001234";
    /**
     * The receipts are filed under this day and the assertions expect it, so the task made by the
     * create job has to cover yesterday.
     */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * BASIC_ISO_DATE gives yyyyMMdd with no separators; this form ends each stored file name and
     * also names the backup day folder.
     */
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * Each receipt has different bytes, so the byte comparison proves that every file landed under
     * its own name.
     */
    private static final byte[] PDF_1 = "%PDF-1.4 SPDB receipt 9001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 SPDB receipt 9002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    @TempDir
    static Path pushFolder;
    private static SpdbDcBisafe bisafe;
    private static FolderSftpServer sftp;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // Each receipt name carries number, amount and credit/debit flag; the stored names keep
        // this stem unchanged.
        folder.put(ACC, YESTERDAY, "9001_300.00_D.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "9002_45.60_C.pdf", PDF_2);
        bisafe = SpdbDcBisafe.start(0, 0, bankFolder);
        // The zips are packed only after both receipts are in the folder, because the SFTP push
        // folder holds only what is packed here.
        SpdbDcBisafe.packPushZips(bankFolder, pushFolder);
        // Port 0 lets the server take a free port, which the SFTP test reads back with getPort.
        sftp = FolderSftpServer.start(pushFolder, "spdb", "secret", 0);
    }

    @AfterAll
    static void stopBank() {
        bisafe.close();
        sftp.close();
    }

    @Test
    void downloadTakesTheDaysZipByTheSignedWj01Transaction() throws IOException {
        // The API way takes the file through the signed file transaction, so it needs no
        // file-transfer settings and gets an empty map.
        login("API", Map.of());

        runJobs("create", "download");

        assertReceiptsStored();
    }

    @Test
    void downloadTakesTheDaysZipFromTheSftpPushFolder() throws IOException {
        // The path is "/" because the push folder itself is the SFTP server's root.
        login("SFTP", sftpWay(sftp.getPort(), "/", "spdb", "secret"));

        runJobs("create", "download");

        assertReceiptsStored();
    }

    /**
     * Clears the database first so a test never sees a task left by the other. The bank settings
     * point at the local server's sign and file ports.
     */
    private static void login(String pushWay, Map<String, String> fileWay) {
        HostTestSupport.freshDatabase();
        loginWithAccount(BANK, LOGIN, ACC, fileWay, Map.of("pushWay", pushWay, "masterId", "2000040752", "biSignIp", "127.0.0.1",
                "biSignPort", String.valueOf(bisafe.getSignPort()), "biSafeIP", "127.0.0.1", "biSafeFilePort",
                String.valueOf(bisafe.getFilePort())));
    }

    private static void assertReceiptsStored() throws IOException {
        assertStatus(TaskStatus.DOWNLOADED, downloadTask());
        // For example, receipt 9001_300.00_D is stored as 97680154740001234_9001_300.00_D_
        // followed by DAY and ".pdf".
        String first = ACC + "_9001_300.00_D_" + DAY + ".pdf";
        String second = ACC + "_9002_45.60_C_" + DAY + ".pdf";
        // Only the first two detail entries are compared, so any further entries are not checked
        // here.
        assertEquals(List.of(first, second), detailFileNames().subList(0, 2));
        // Each stored backup file must match the original bytes put in the bank folder.
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, second)));
    }
}
