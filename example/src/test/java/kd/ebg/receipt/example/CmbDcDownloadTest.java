/*
 * Starts one CMB_DC front end, an SFTP server and a front-end file service, all over one temporary
 * folder holding two receipt images for yesterday. Each case sets up the login with one file
 * route, runs the create and download jobs, and then checks the stored result. Both cases share
 * assertReceiptsStored, so the two routes must end with the same task state, file names, file
 * bytes and parsed fields. The servers live for the whole class, while the database is reset
 * before each case.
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

import stubs.banks.cmb.CmbDcFrontEnd;
import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;

/**
 * CMB_DC (011_dc) against its front-end stand-in: the SDKCSFDFBRTIMG request makes the front end push the day's
 * receipt images, which the program polls and fetches by SFTP or through the front-end file service. Each case takes
 * about half a minute: the program waits 10 s after each accepted request and between two listings.
 */
class CmbDcDownloadTest {

    private static final String BANK = "CMB_DC";
    private static final String LOGIN = "CMB_LOGIN_1";
    private static final String LGNNAM = "CMBUSER01";
    private static final String ACC = "755900000000001";
    /**
     * Receipts are dated relative to the run day; DAY is the BASIC_ISO_DATE form, yyyyMMdd with no
     * separators, used in stored file names.
     */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * The two byte arrays differ, so each stored file can be matched to the image it came from.
     */
    private static final byte[] JPG_1 = "JPEG CMB receipt 1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] JPG_2 = "JPEG CMB receipt 2".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static CmbDcFrontEnd bank;
    private static FolderSftpServer sftp;
    private static FrontFileService front;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "R2001.jpg", JPG_1);
        folder.put(ACC, YESTERDAY, "R2002.jpg", JPG_2);
        // Port 0 lets each server take a free port, read back later through getPort(); the same
        // LGNNAM is also put into the login configuration in login().
        bank = CmbDcFrontEnd.start(0, bankFolder, LGNNAM);
        // These user and password values are the ones the SFTP case gives in its file route.
        sftp = FolderSftpServer.start(bankFolder, "cmb", "secret", 0);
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
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadRequestsTheImagesAndFetchesThemBySftp() throws IOException {
        // The remote directory is the front end's OUT_DIR under the SFTP root.
        login(sftpWay(sftp.getPort(), "/" + CmbDcFrontEnd.OUT_DIR, "cmb", "secret"));

        runJobs("create", "download");

        assertReceiptsStored();
    }

    @Test
    void downloadFetchesThePushedImagesThroughTheFrontEndFileService() throws IOException {
        login(fileServiceWay(CmbDcFrontEnd.OUT_DIR));
        // The file-service route names only the directory; frontProxy points the program at the
        // port of the file service started in startProgramAndBank.
        frontProxy(front.getPort());

        runJobs("create", "download");

        assertReceiptsStored();
    }

    private static void login(Map<String, String> fileWay) {
        // exchangePort is the front end's own port, so requests reach the server started for this
        // class.
        loginWithAccount(BANK, LOGIN, ACC, fileWay, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()),
                "LGNNAM", LGNNAM));
    }

    private static void assertReceiptsStored() throws IOException {
        Map<String, Object> task = downloadTask();
        assertStatus(TaskStatus.DOWNLOADED, task);
        // Both images put into the folder are counted, hence 2.
        assertEquals(2, task.get("freceipt_num"));
        // The stored name joins account, day and the bank's file name with underscores, e.g.
        // ACC_DAY_R2001.jpg.
        String first = ACC + "_" + DAY + "_R2001.jpg";
        // A List is compared, so the order of the detail rows is asserted too, R2001 before R2002.
        assertEquals(List.of(first, ACC + "_" + DAY + "_R2002.jpg"), detailFileNames());
        assertArrayEquals(JPG_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, first)));
        assertArrayEquals(JPG_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, ACC + "_" + DAY + "_R2002.jpg")));

        // Parsing the stored name gives back the account, the receipt date and the receipt number
        // without its extension.
        IFileInfo parsed = fileInfo(BANK, first);
        assertEquals(ACC, parsed.getAccNo());
        assertEquals(YESTERDAY, parsed.getDate());
        assertEquals("R2001", parsed.getReceiptNo());
    }
}
