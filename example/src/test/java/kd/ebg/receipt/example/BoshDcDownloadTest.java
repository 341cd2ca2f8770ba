/*
 * Tests the BOSH_DC download, whose sign-in goes through a local signing server. Before the test,
 * two receipts for yesterday are written to a temporary folder. A signing server is started first,
 * because the bank front end is given that server's public key, and the bank serves the folder for
 * a fixed user and password. The single test logs in with both ports and the credentials, then
 * runs create and download once. It expects two receipts stored under names built from each
 * receipt's fields, and those fields parsed back.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.bosh.BoshDcFrontEnd;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.sign.SignServer;

/**
 * BOSH_DC (004_dc) against its stand-in: signed sign-in, the day's transaction query and one PDF download per receipt.
 */
class BoshDcDownloadTest {

    private static final String BANK = "BOSH_DC";
    private static final String LOGIN = "BOSH_LOGIN_1";
    private static final String USER = "bosh-user";
    private static final String PASSWORD = "bosh-pw";
    private static final String ACC = "31658000000001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * Stored backup files are compared with these bytes exactly.
     */
    private static final byte[] PDF_1 = "%PDF-1.4 BOSH receipt 1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 BOSH receipt 2".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static BoshDcFrontEnd bank;
    private static SignServer sign;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // Bank names carry receipt number, amount, a flag, then an optional opposite account and a
        // second amount, joined by "_".
        folder.put(ACC, YESTERDAY, "A00001_100.5_D_6222001_900.00.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "A00002_2500.00_C.pdf", PDF_2);
        // Started first: the bank below needs its public key.
        sign = SignServer.start(0);
        bank = BoshDcFrontEnd.start(0, bankFolder, USER, PASSWORD, sign.getPublicKey());
    }

    @AfterAll
    static void stopBank() {
        bank.close();
        sign.close();
    }

    @Test
    void downloadQueriesTheDayAndFetchesEachReceiptPdf() throws IOException {
        HostTestSupport.freshDatabase();
        // signPort sends signing to the local server; USER_ID and USER_PWD match the credentials
        // the bank was started with.
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()),
                "signPort", String.valueOf(sign.getPort()), "USER_ID", USER, "USER_PWD", PASSWORD));

        runJobs("create", "download");

        Map<String, Object> task = downloadTask();
        assertStatus(TaskStatus.DOWNLOADED, task);
        assertEquals(2, task.get("freceipt_num"));
        // The stored name puts the fields in a new order and uses YESTERDAY's dashed ISO form, not
        // DAY. It turns "100.5" into "100.50", so "A00001_100.5_D_6222001_900.00.pdf" becomes
        // A00001_ACC_date_6222001_100.50_900.00_D.pdf.
        String first = "A00001_" + ACC + "_" + YESTERDAY + "_6222001_100.50_900.00_D.pdf";
        // With no opposite account the field stays empty, giving "__", and the missing second
        // amount becomes 0.00.
        String second = "A00002_" + ACC + "_" + YESTERDAY + "__2500.00_0.00_C.pdf";
        // Names are checked by position, so first must be listed before second.
        List<Object> names = detailFileNames();
        assertEquals(first, names.get(0));
        assertEquals(second, names.get(1));
        // Backups are filed under DAY, the undashed form, even though the names carry the dashed
        // date.
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, second)));

        IFileInfo parsed = fileInfo(BANK, first);
        assertEquals(ACC, parsed.getAccNo());
        assertEquals(YESTERDAY, parsed.getDate());
        assertEquals("A00001", parsed.getReceiptNo());
        // Parsing the first name gives back its opposite account, its amount in two-decimal form
        // and its flag.
        assertEquals("6222001", parsed.getOppAccNo());
        assertEquals("100.50", parsed.getAmount());
        assertEquals("D", parsed.getCdFlag());
    }
}
