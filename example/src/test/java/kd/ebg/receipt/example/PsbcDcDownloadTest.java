/*
 * Runs the PSBC_DC receipt download from end to end against local servers that all read one
 * temporary folder of PDFs: a bank front end on the exchange port, an SFTP server and a front-end
 * file service. Each test logs in with one file-transfer way, runs the create and then the
 * download job, and checks the task, the stored detail names, the backup bytes and the parsed file
 * info. The servers start once for the class on free ports and stop after all tests. The database
 * is fresh for each test.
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
import stubs.banks.psbc.PsbcDcFrontEnd;

/**
 * PSBC_DC (023_dc) against its stand-in: 2108 for the day's enterprise serial numbers, 2064 per serial number, the PDFs
 * by SFTP or the front-end file service.
 */
class PsbcDcDownloadTest {

    private static final String BANK = "PSBC_DC";
    private static final String LOGIN = "PSBC_LOGIN_1";
    private static final String GROUP = "G0001";
    private static final String ACC = "100012345678901234";
    /**
     * Taken from the clock, and used both for the folder entries and for the expected names, so
     * the test holds on any day. DAY is the eight-digit year-month-day form.
     */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * The backups must match these bytes exactly.
     */
    private static final byte[] PDF_1 = "%PDF-1.4 PSBC receipt 5500123".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 PSBC receipt 5500124".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static PsbcDcFrontEnd bank;
    private static FolderSftpServer sftp;
    private static FrontFileService front;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // Each bank file name starts with the serial number. The stored names kept further down
        // use only that serial and drop the rest.
        folder.put(ACC, YESTERDAY, "5500123_150.00_D_6222001.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "5500124_2500.50_C.pdf", PDF_2);
        // Port 0 lets each server pick a free port, which the tests read back through getPort.
        bank = PsbcDcFrontEnd.start(0, bankFolder, GROUP);
        sftp = FolderSftpServer.start(bankFolder, "psbc", "secret", 0);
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
        // Without a fresh database, the second test's task count would include the first test's
        // receipts.
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadListsTheSerialNumbersAndTakesThePdfsBySftp() throws IOException {
        // SFTP way with root "/" and the same credentials the SFTP server was started with.
        login(sftpWay(sftp.getPort(), "/", "psbc", "secret"));

        // Create must run before download, since the download works on the task that create made.
        runJobs("create", "download");

        assertReceiptsStored();
    }

    @Test
    void downloadTakesThePdfsFromTheFrontEndFileService() throws IOException {
        login(fileServiceWay("/"));
        // Points the host's front-end proxy at the file service's free port, so the file-service
        // way reaches it.
        frontProxy(front.getPort());

        runJobs("create", "download");

        assertReceiptsStored();
    }

    private static void login(Map<String, String> fileWay) {
        // exchangePort is the front end's chosen port, and groupNum must equal the GROUP the front
        // end was started with.
        loginWithAccount(BANK, LOGIN, ACC, fileWay, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()),
                "groupNum", GROUP, "Outsys_Code", "EBG0001"));
    }

    private static void assertReceiptsStored() throws IOException {
        Map<String, Object> task = downloadTask();
        assertStatus(TaskStatus.DOWNLOADED, task);
        // Two receipts, one for each PDF put in the folder.
        assertEquals(2, task.get("freceipt_num"));
        // Stored name is account-day-serial.pdf: for file "5500123_150.00_D_6222001.pdf" it is ACC
        // + "-" + DAY + "-5500123.pdf", with the amount, direction and trailing part dropped.
        String first = ACC + "-" + DAY + "-5500123.pdf";
        String second = ACC + "-" + DAY + "-5500124.pdf";
        assertEquals(List.of(first, second), detailFileNames());
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, second)));

        // Parsing the stored name must give back the account, the date and the serial as receipt
        // number.
        IFileInfo parsed = fileInfo(BANK, second);
        assertEquals(ACC, parsed.getAccNo());
        assertEquals(YESTERDAY, parsed.getDate());
        assertEquals("5500124", parsed.getReceiptNo());
    }
}
