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
import stubs.banks.zyb.ZybDcFrontEnd;

/**
 * ZYB_DC against its stand-in: the list step reads the day's history details (B2EActTrsQry) and prints each
 * receipt (B2EEleReceiptPrintDetailPrint, base64 PDF in GBK XML); the download step hands back the stored rows.
 */
class ZybDcDownloadTest {

    private static final String BANK = "ZYB_DC";
    private static final String LOGIN = "ZYB_LOGIN_1";
    private static final String PASSWORD = "zyb2024pass";
    private static final String ACC = "4101000100010001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * Compact yyyyMMdd digits, which the stored file names carry between the account and the
     * receipt fields.
     */
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 zyb receipt ZY0001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 zyb receipt ZY0002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static ZybDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // A seeded name holds receipt number, amount, debit/credit flag and opposite account,
        // separated by underscores; the second receipt leaves out the opposite account.
        folder.put(ACC, YESTERDAY, "ZY0001_100.00_D_6222999900001111.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "ZY0002_2500.50_C.pdf", PDF_2);
        // The same password must go into the login settings below, and the test reads the port
        // back from getPort().
        bank = ZybDcFrontEnd.start(0, bankFolder, PASSWORD);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @Test
    void downloadReadsTheDaysDetailsAndPrintsEachReceipt() throws IOException {
        HostTestSupport.freshDatabase();
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()),
                "Password", PASSWORD));
        // Create must run first so that download has a task to pick up.
        runJobs("create", "download");

        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        // One for each file seeded for this account and day.
        assertEquals(2, task.get("freceipt_num"));
        String name1 = ACC + "_" + DAY + "_ZY0001_100.00_D_6222999900001111.pdf";
        // Unlike its seeded name, this one ends in "_C_": the stored name keeps an empty
        // opposite-account field.
        String name2 = ACC + "_" + DAY + "_ZY0002_2500.50_C_.pdf";
        // Only the first two stored names are compared, in receipt-number order.
        assertEquals(List.of(name1, name2), detailFileNames().subList(0, 2));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, name2)));

        // Parses the stored name back into its fields, so each field must round-trip as seeded.
        IFileInfo info = fileInfo(BANK, name1);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("ZY0001", info.getReceiptNo());
        assertEquals("100.00", info.getAmount());
        assertEquals("D", info.getCdFlag());
        assertEquals("6222999900001111", info.getOppAccNo());
    }
}
