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
import stubs.banks.nbcb.NbcbDcFrontEnd;

/**
 * NBCB_DC against its stand-in: the list step orders the day's receipts (srv193), the download step asks where the
 * zip is (srv194), fetches it by HTTP GET, unpacks it and renames the receipts by its receipt.txt.
 */
class NbcbDcDownloadTest {

    private static final String BANK = "NBCB_DC";
    private static final String LOGIN = "NBCB_LOGIN_1";
    private static final String ACC = "7101000100010001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 nbcb receipt 770001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 nbcb receipt 770002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static NbcbDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // The names hold receipt number, amount and direction; the second has no counterparty
        // account.
        folder.put(ACC, YESTERDAY, "770001_100.00_D_6222999900001111.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "770002_2500.50_C.pdf", PDF_2);
        bank = NbcbDcFrontEnd.start(0, bankFolder);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @Test
    void downloadFetchesTheOrderedZipByTheBanksSequenceNumber() throws IOException {
        // The two tests differ only in the checkPutParam value handed to runDownload.
        runDownload("JYXH");
    }

    @Test
    void downloadFetchesTheOrderedZipByTheRequestSerialNumber() throws IOException {
        runDownload("serialNo");
    }

    private static void runDownload(String checkPutParam) throws IOException {
        HostTestSupport.freshDatabase();
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "userID", "NBCB0001",
                "urlPre", "http://127.0.0.1:" + bank.getPort() + "/", "checkPutParam", checkPutParam));
        // the list step asks to stop after it, so the zip comes with the second download run
        runJobs("create", "download", "download");

        // Joins the account and its login, and fails unless exactly one task row matches ACC.
        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        // Two receipts, the two files put for ACC.
        assertEquals(2, task.get("freceipt_num"));
        // LocalDate.toString gives yyyy-MM-dd (e.g. 2024-03-04), so the stored names carry the
        // dashed date, while bakFile takes DAY in yyyyMMdd (20240304).
        String name1 = ACC + "_" + YESTERDAY + "_770001_100.00.pdf";
        String name2 = ACC + "_" + YESTERDAY + "_770002_2500.50.pdf";
        assertEquals(List.of(name1, name2), detailFileNames().subList(0, 2));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, name2)));

        // Called outside any login context, unlike the ICBC_OPA parser check.
        IFileInfo info = fileInfo(BANK, name2);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("770002", info.getReceiptNo());
        assertEquals("2500.50", info.getAmount());
    }
}
