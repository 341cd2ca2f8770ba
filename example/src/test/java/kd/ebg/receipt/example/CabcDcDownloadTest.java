/*
 * Tests the CABC_DC download: a query signed by a local signing server, whose answer gives an
 * address from which the receipt zip is fetched and unpacked. Before the test, two receipts for
 * yesterday are written to a temporary folder. A signing server is started first, and the bank is
 * given its public key and the customer number. The single test logs in, runs create and download
 * once, and checks the renamed detail rows, the original link names and the backed-up PDFs. It
 * then parses one stored name back into its fields.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
import static kd.ebg.receipt.example.HostTestSupport.rows;
import static kd.ebg.receipt.example.HostTestSupport.runJobs;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.cabc.CabcDcFrontEnd;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.sign.SignServer;

/**
 * CABC_DC (005_dc) against its stand-in: the signed ReceiptURLQry, then the receipt zip from the address it answers.
 */
class CabcDcDownloadTest {

    private static final String BANK = "CABC_DC";
    private static final String LOGIN = "CABC_LOGIN_1";
    private static final String CST_NO = "CABC0001";
    private static final String ACC = "806000000000001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 CABC receipt 1".getBytes(StandardCharsets.US_ASCII);
    /**
     * Files in the backup folder must match these bytes exactly.
     */
    private static final byte[] PDF_2 = "%PDF-1.4 CABC receipt 2".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static CabcDcFrontEnd bank;
    private static SignServer sign;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // Bank names are a receipt number, "_" and more text; only the part before the first "_"
        // reaches the stored name.
        folder.put(ACC, YESTERDAY, "S7001_transfer.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "S7002_fee.pdf", PDF_2);
        // Started first: the bank below needs its public key.
        sign = SignServer.start(0);
        bank = CabcDcFrontEnd.start(0, bankFolder, CST_NO, sign.getPublicKey());
    }

    @AfterAll
    static void stopBank() {
        bank.close();
        sign.close();
    }

    @Test
    void downloadAsksForTheZipAddressAndUnpacksTheReceipts() throws IOException {
        HostTestSupport.freshDatabase();
        // The signing address goes in the receipFitchList_signIp and receipFitchList_signPort
        // properties; cstNo matches the number the bank was started with.
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "cstNo", CST_NO,
                "userId", "U01", "userNo", "0001", "receipFitchList_signIp", "127.0.0.1",
                "receipFitchList_signPort", String.valueOf(sign.getPort())));

        runJobs("create", "download");

        // One download run takes the task straight to DOWNLOADED.
        Map<String, Object> task = downloadTask();
        assertStatus(TaskStatus.DOWNLOADED, task);
        assertEquals(2, task.get("freceipt_num"));
        // Sorted by name so index 0 is S7001 and index 1 is S7002.
        List<Map<String, Object>> details = rows("SELECT ffile_name, ffile_link FROM t_receipt_detail ORDER BY ffile_name");
        // "S7001_transfer.pdf" is stored as ACC_DAY_S7001.pdf, while ffile_link keeps the bank's
        // own name.
        assertEquals(ACC + "_" + DAY + "_S7001.pdf", details.get(0).get("ffile_name"));
        assertEquals("S7001_transfer.pdf", details.get(0).get("ffile_link"));
        assertEquals(ACC + "_" + DAY + "_S7002.pdf", details.get(1).get("ffile_name"));
        // the bank's zip and its receipts sit in the bank's backup folder under the names the bank gave them
        Path bak = Paths.get(FileStorageUtil.getFileBakPath(BANK));
        assertArrayEquals(PDF_1, Files.readAllBytes(bak.resolve("S7001_transfer.pdf")));
        assertArrayEquals(PDF_2, Files.readAllBytes(bak.resolve("S7002_fee.pdf")));

        // Parsing needs the stored name, not the bank's, to recover the account, date and receipt
        // number.
        IFileInfo parsed = fileInfo(BANK, ACC + "_" + DAY + "_S7001.pdf");
        assertEquals(ACC, parsed.getAccNo());
        assertEquals(YESTERDAY, parsed.getDate());
        assertEquals("S7001", parsed.getReceiptNo());
    }
}
