/*
 * Runs the YNHTB_DC download through SFTP, then runs the integrity, match and upload jobs on the
 * stored files. The bank front end and its receipt folder are set up once for the class. The
 * database is reset before each test. The SFTP server lives only inside the test's try block, so
 * every file fetch has to happen during the create and download jobs. The checks then cover the
 * task row, the stored names and bytes, the fields parsed back from a name, and the upload
 * counters.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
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
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.ynhtb.YnhtbDcFrontEnd;

/**
 * YNHTB_DC against its stand-in: the download task asks for the day's detail file (500002), reads it by SFTP, asks
 * for each receipt (520005) and fetches the files by SFTP (the bank's only file mode).
 */
class YnhtbDcDownloadTest {

    private static final String BANK = "YNHTB_DC";
    private static final String LOGIN = "YNHTB_LOGIN_1";
    private static final String CORP = "HT000123";
    private static final String ACC = "6880000100010001";
    /**
     * The receipts are filed under this day, and the expected names and the backup folder use it
     * in ISO yyyy-MM-dd form through toString.
     */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final byte[] PDF_1 = "%PDF-1.4 ynhtb receipt 3001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 ynhtb receipt 3002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static YnhtbDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // The trailing card number in this name is not carried into the stored name, which ends in
        // 3001_100.00_D_1.
        folder.put(ACC, YESTERDAY, "3001_100.00_D_1_6222999900001111.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "3002_2500.50_C_2.pdf", PDF_2);
        // The corp id given here is the one the login sends as corpId, so the two must match.
        bank = YnhtbDcFrontEnd.start(0, bankFolder, CORP);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        // Each test starts from an empty database, so the task counts below come only from this
        // run.
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadReadsTheDetailFileAndFetchesTheReceiptsBySftp() throws IOException {
        // Try-with-resources closes the SFTP server before the assertions, so they read only what
        // the jobs already stored.
        try (FolderSftpServer sftp = FolderSftpServer.start(bankFolder, "ynhtb", "ynhtb!pass", 0)) {
            // The SFTP path points at the bank's outbox under the served folder, which is where
            // the front end writes the files.
            loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "corpId", CORP),
                    sftpWay(sftp.getPort(), "/" + YnhtbDcFrontEnd.OUTBOX, "ynhtb", "ynhtb!pass"));
            runJobs("create", "download");
        }

        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        // Two receipts were put in the folder, so the task has to record exactly two.
        assertEquals(2, task.get("freceipt_num"));
        // The built name is ACC, then yesterday as yyyy-MM-dd, then 3001_100.00_D_1.pdf. The card
        // number from the source name is dropped.
        String name1 = ACC + "_" + YESTERDAY + "_3001_100.00_D_1.pdf";
        String name2 = ACC + "_" + YESTERDAY + "_3002_2500.50_C_2.pdf";
        assertEquals(List.of(name1, name2), detailFileNames().subList(0, 2));
        // the module keeps this bank's files under the ZZB_DC backup folder, dated yyyy-MM-dd
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile("ZZB_DC", ACC, YESTERDAY.toString(), name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile("ZZB_DC", ACC, YESTERDAY.toString(), name2)));

        // The receipt fields are parsed back from the stored name alone: for name1 this gives
        // account, yesterday, 3001, 100.00 and D.
        IFileInfo info = fileInfo(BANK, name1);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("3001", info.getReceiptNo());
        assertEquals("100.00", info.getAmount());
        assertEquals("D", info.getCdFlag());

        // the upload finds the files where the download stored them
        runJobs("integrity", "match", "upload");
        // The upload flag is stored as the enum id in text form, which is why the expected value
        // goes through String.valueOf.
        assertEquals(String.valueOf(UploadTaskStatusEnum.UPLOAD_SUCCESS.getId()), downloadTask(ACC).get("fupload_flag"));
        // The upload count has to equal the two downloaded receipts.
        assertEquals(2, downloadTask(ACC).get("fupload_num"));
    }
}
