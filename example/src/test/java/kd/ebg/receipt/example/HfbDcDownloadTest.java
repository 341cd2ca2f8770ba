/*
 * Checks that HFB_DC's create and download jobs fetch both of yesterday's receipts from a receipt
 * server started over a temporary folder with a signing key. The login's settings give the
 * server's address and port, the same signing key as SIGN_CIPHER, and a corporate number. The test
 * then checks the task status, the stored file names and the backed-up bytes.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.hfb.HfbDcReceiptServer;

/**
 * HFB_DC (017_dc) against its stand-in: the signed JSON receipt search lists the day's receipts with their links, the
 * download step fetches each link. The module has no file-name parser.
 */
class HfbDcDownloadTest {

    private static final String BANK = "HFB_DC";
    private static final String LOGIN = "HFB_LOGIN_1";
    /**
     * The same key is given to the receipt server and to the login as SIGN_CIPHER.
     */
    private static final String SIGN_KEY = "hfbSignKey012345";
    private static final String ACC = "8001012345678901";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 HFB receipt BC001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 HFB receipt BC002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static HfbDcReceiptServer bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // The bank's names carry serial and amount, and the stored names keep only the serial.
        folder.put(ACC, YESTERDAY, "BC4889001_120.00.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "BC4889002_75.10.pdf", PDF_2);
        bank = HfbDcReceiptServer.start(0, bankFolder, SIGN_KEY);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @Test
    void downloadSearchesTheDaysReceiptsAndFetchesTheirLinks() throws IOException {
        HostTestSupport.freshDatabase();
        // Both ip and RECEIPT_IP point at localhost, and RECEIPT_PORT is the port the receipt
        // server took.
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "RECEIPT_IP", "127.0.0.1", "RECEIPT_PORT",
                String.valueOf(bank.getPort()), "SIGN_CIPHER", SIGN_KEY, "CORP_NO", "HFB0001"));

        runJobs("create", "download");

        assertStatus(TaskStatus.DOWNLOADED, downloadTask());
        // Stored names are account_day_serial.pdf, with the amount dropped.
        String first = ACC + "_" + DAY + "_BC4889001.pdf";
        String second = ACC + "_" + DAY + "_BC4889002.pdf";
        assertEquals(List.of(first, second), detailFileNames().subList(0, 2));
        // The backed-up files must hold the exact bytes the server served for each link.
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, second)));
    }
}
