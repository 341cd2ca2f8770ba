/*
 * Checks GZC_DC's create and download jobs against a front end that serves two receipt PDFs for
 * yesterday from a temporary folder, and checks the bank's file-name parser. The download job
 * stores each file as account_day_serial_flag_amount_oppAccount.pdf, and fileInfo splits such a
 * name back into its fields. The bank is started once for the class, and the single test resets
 * the database itself.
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

import stubs.banks.common.ReceiptFolder;
import stubs.banks.gzc.GzcDcFrontEnd;

/**
 * GZC_DC against its stand-in: the list step reads the day's transaction details (10000001, the bank's detail
 * service), the download step asks for each receipt file in base64 (10000007).
 */
class GzcDcDownloadTest {

    private static final String BANK = "GZC_DC";
    private static final String LOGIN = "GZC_LOGIN_1";
    private static final String ACC = "1902000100010001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 gzc receipt 880101".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 gzc receipt 880102".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static GzcDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "880101_100.00_D_6222999900001111.pdf", PDF_1);
        // This receipt has no opposite account, so its stored name ends with an empty last part.
        folder.put(ACC, YESTERDAY, "880102_2500.50_C.pdf", PDF_2);
        bank = GzcDcFrontEnd.start(0, bankFolder);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @Test
    void downloadListsTheDaysDetailsAndFetchesEachReceipt() throws IOException {
        HostTestSupport.freshDatabase();
        // Points the login at the local bank's port with the enterprise user id the bank is given.
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()),
                "entUserId", "GZC0001"));
        runJobs("create", "download");

        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        assertEquals(2, task.get("freceipt_num"));
        // Unlike GHB_DC, the flag comes before the amount and the opposite account is kept.
        // Without one, the name ends in an underscore before .pdf.
        String name1 = ACC + "_" + DAY + "_880101_D_100.00_6222999900001111.pdf";
        String name2 = ACC + "_" + DAY + "_880102_C_2500.50_.pdf";
        // Only the first two entries of detailFileNames are compared.
        assertEquals(List.of(name1, name2), detailFileNames().subList(0, 2));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, name2)));

        // Runs the first stored name through the bank's parser. Each field comes from one part of
        // the name, and the date comes from its day part.
        IFileInfo info = fileInfo(BANK, name1);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("880101", info.getReceiptNo());
        assertEquals("100.00", info.getAmount());
        assertEquals("D", info.getCdFlag());
        assertEquals("6222999900001111", info.getOppAccNo());
    }
}
