/*
 * Runs the ZRC_DC download with the day's zip fetched by SFTP or by the front-end file service,
 * plus a case where the zip cannot be found. The bank front end and its receipts are set up once
 * for the class, and the database is reset before each test. Each transfer server is opened only
 * for the jobs and closed before the checks. Every run goes create, download, download. The two
 * success paths share assertDownloaded, and the missing-folder case expects the task to be left
 * retrying instead of downloaded.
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

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.zrc.ZrcDcFrontEnd;

/**
 * ZRC_DC against its stand-in: the download task asks the bank to create the day's receipt zip
 * (BSElecReceiptListCreate), then fetches it by SFTP, or through the front-end file service, and unpacks it.
 */
class ZrcDcDownloadTest {

    private static final String BANK = "ZRC_DC";
    private static final String LOGIN = "ZRC_LOGIN_1";
    /**
     * The same user id and password go to the front end and into the login map, so the bank
     * accepts the login.
     */
    private static final String USER = "ZRC0001";
    private static final String PASSWORD = "zrc!pass";
    private static final String ACC = "8020000100010001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 zrc receipt 6001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 zrc receipt 6002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static ZrcDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // These names hold only the receipt number, so the stored names carry account, day and
        // number, and no amount.
        folder.put(ACC, YESTERDAY, "6001.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "6002.pdf", PDF_2);
        // Port 0 picks a free exchange port, which login passes on as exchangePort.
        bank = ZrcDcFrontEnd.start(0, bankFolder, USER, PASSWORD);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadFetchesTheDaysZipBySftp() throws IOException {
        // The SFTP credentials are separate from the bank login credentials; only sftpWay carries
        // them.
        try (FolderSftpServer sftp = FolderSftpServer.start(bankFolder, "zrc", "zrc!sftp", 0)) {
            // The SFTP path points at the outbox the front end writes the zip into.
            loginWithAccount(BANK, LOGIN, ACC, login(), sftpWay(sftp.getPort(), "/" + ZrcDcFrontEnd.OUTBOX, "zrc", "zrc!sftp"));
            runDownload();
        }
        assertDownloaded();
    }

    @Test
    void downloadFetchesTheDaysZipThroughTheFrontEndMachine() throws IOException {
        try (FrontFileService front = FrontFileService.start(bankFolder, 0)) {
            // The file-service way is given the outbox path, and frontProxy then points the
            // program at the file service's chosen port.
            loginWithAccount(BANK, LOGIN, ACC, login(), fileServiceWay(ZrcDcFrontEnd.OUTBOX));
            frontProxy(front.getPort());
            runDownload();
        }
        assertDownloaded();
    }

    @Test
    void aZipTheSftpServerDoesNotHoldLeavesTheTaskForRetry() {
        try (FolderSftpServer sftp = FolderSftpServer.start(bankFolder, "zrc", "zrc!sftp", 0)) {
            // "/missing" is not a folder on the server, so the fetch after the list step finds no
            // zip.
            loginWithAccount(BANK, LOGIN, ACC, login(), sftpWay(sftp.getPort(), "/missing", "zrc", "zrc!sftp"));
            runDownload();
        }
        // A zip that is not found leaves the task in RETRYING, neither downloaded nor failed, so a
        // later run can try again.
        assertStatus(TaskStatus.RETRYING, downloadTask(ACC));
    }

    private static Map<String, String> login() {
        // receiptFilePath names the same outbox as the file ways, so the path the bank uses and
        // the path fetched from agree.
        return Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "userid", USER,
                "user_password", PASSWORD, "receiptFilePath", "/" + ZrcDcFrontEnd.OUTBOX);
    }

    /** The list step asks to stop after it, so the zip comes with the second download run. */
    private static void runDownload() {
        // create builds the task, the first download asks the bank for the zip, and the second
        // fetches and unpacks it.
        runJobs("create", "download", "download");
    }

    private static void assertDownloaded() throws IOException {
        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        assertEquals(2, task.get("freceipt_num"));
        // For example, 6001.pdf is stored as 8020000100010001_ followed by DAY and _6001.pdf.
        String name1 = ACC + "_" + DAY + "_6001.pdf";
        String name2 = ACC + "_" + DAY + "_6002.pdf";
        // Only the first two detail entries are compared.
        assertEquals(List.of(name1, name2), detailFileNames().subList(0, 2));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, name2)));

        // The parser recovers account, day and receipt number from the stored name; the name holds
        // no amount or flag, so neither is checked.
        IFileInfo info = fileInfo(BANK, name1);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("6001", info.getReceiptNo());
    }
}
