/*
 * Runs the ZSB_OPA download through the bank SDK against a local front end that serves a base URL
 * and a file URL. Setup once writes two receipts for yesterday and starts the front end with the
 * open id, app id and app key. Before each test the database is reset and the bank login, its two
 * certificate entries and the account are recreated. The test checks that the first download run
 * stops after the list step with the task COMPLETED, and that a second run stores both receipts
 * with names the parser can read back.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.account;
import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.bankLogin;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.loginCertificate;
import static kd.ebg.receipt.example.HostTestSupport.runJob;
import static kd.ebg.receipt.example.HostTestSupport.runJobs;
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

import stubs.banks.common.ReceiptFolder;
import stubs.banks.zsb.ZsbOpaFrontEnd;

/**
 * ZSB_OPA against its stand-in, through the bank's SDK (its stand-in): the fetch-list step asks the detail
 * service for the day's transactions (yqwfw_qryAccountingDetails and the detail file), then each transaction's receipt
 * file id (yqwfw_qryReceiptInfo); the download step fetches the files.
 */
class ZsbOpaDownloadTest {

    private static final String BANK = "ZSB_OPA";
    private static final String LOGIN = "ZSB_OPA_LOGIN_1";
    /**
     * The open id, app id and app key go both to the front end and to the bank login, so the two
     * sides agree.
     */
    private static final String OPENID = "CZB0000123";
    private static final String APPID = "app-4711";
    private static final String APPKEY = "k3y-f0r-app-4711";
    private static final String ACC = "3310010010120100012345";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 zsb receipt 8001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 zsb receipt 8002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static ZsbOpaFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // The card number and trailing name part are dropped from the stored names, which keep
        // number, amount and flag.
        folder.put(ACC, YESTERDAY, "8001_100.00_D_6222999900001111_ACME.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "8002_2500.50_C_6222999900002222.pdf", PDF_2);
        // Port 0 lets the front end take a free port; its base and file URLs are read back in
        // seed.
        bank = ZsbOpaFrontEnd.start(0, bankFolder, OPENID, APPID, APPKEY);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        // Clearing the database also clears the login and account, so all of them are recreated
        // after it.
        HostTestSupport.freshDatabase();
        // The base URL and file URL come from the running front end, because its port is only
        // known after it starts.
        bankLogin(BANK, LOGIN, Map.of("ip", bank.getBaseUrl(), "fileurl", bank.getFileUrl(), "openid", OPENID, "appid", APPID,
                "appkey", APPKEY, "cfcaAcnum", "cfca-pass", "waiting4Data", "0"));
        // Certificates are stored under the keys cfcafile and cerfile; the last argument is only a
        // label for the entry.
        loginCertificate(BANK, LOGIN, "cfcafile", "merchant private key (.sm2)");
        loginCertificate(BANK, LOGIN, "cerfile", "merchant certificate (.cer)");
        // Links the account to the login so that the create job makes a download task for it.
        account(LOGIN, ACC);
    }

    @Test
    void downloadListsTheDaysTransactionsAndFetchesTheirReceipts() throws IOException {
        runJobs("create", "download");
        // the list step asks to stop after it: the files come with the next download run
        assertStatus(TaskStatus.COMPLETED, downloadTask(ACC));
        // Only the download job is run again, so the same task moves from COMPLETED to DOWNLOADED.
        runJob("download");

        assertStatus(TaskStatus.DOWNLOADED, downloadTask(ACC));
        // For example, 8001_100.00_D_6222999900001111_ACME.pdf is stored as
        // ACC_DAY_8001_100.00_D.pdf.
        String paid = ACC + "_" + DAY + "_8001_100.00_D.pdf";
        String received = ACC + "_" + DAY + "_8002_2500.50_C.pdf";
        assertEquals(List.of(paid, received), detailFileNames().subList(0, 2));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, paid)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, received)));

        // The paid receipt's name parses back to account, yesterday, 8001, 100.00 and the D flag.
        IFileInfo info = fileInfo(BANK, paid);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("8001", info.getReceiptNo());
        assertEquals("100.00", info.getAmount());
        assertEquals("D", info.getCdFlag());
    }
}
