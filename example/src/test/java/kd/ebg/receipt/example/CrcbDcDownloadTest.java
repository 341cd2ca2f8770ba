/*
 * Runs CRCB_DC create and download against CrcbDcFrontEnd, which lists, names and serves two PDFs
 * kept in a temporary folder. The first download run leaves the task COMPLETED. A second run
 * fetches the files through the download prefix taken from the running front end and ends
 * DOWNLOADED. The test then checks the program's file names, the stored bytes, and the account,
 * date and receipt number the parser reads back.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.crcb.CrcbDcFrontEnd;

/**
 * CRCB_DC (013_receipt) against its stand-in: CL0146 lists the day's receipts, CL0147 names each file, the download step
 * fetches them by URL.
 */
class CrcbDcDownloadTest {

    private static final String BANK = "CRCB_DC";
    private static final String LOGIN = "CRCB_LOGIN_1";
    private static final String ACC = "3100012345678901";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * US-ASCII bytes, so the backup comparison does not depend on the default charset.
     */
    private static final byte[] PDF_1 = "%PDF-1.4 CRCB receipt 7001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 CRCB receipt 7002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static CrcbDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // The parts after the serial (amount, D/C flag and counterparty) reappear unchanged in the
        // program's file names, after the account and the day.
        folder.put(ACC, YESTERDAY, "7001_100.00_D_6222001.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "7002_88.50_C_6222002.pdf", PDF_2);
        // Port 0 takes a free port; the login reads the real port and the download prefix from the
        // started front end.
        bank = CrcbDcFrontEnd.start(0, bankFolder);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @Test
    void downloadListsTheReceiptsNamesThemAndFetchesTheFiles() throws IOException {
        HostTestSupport.freshDatabase();
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()),
                "receipt_download_pre", bank.downloadPrefix()));

        runJobs("create", "download");
        // The first download run stops after listing; the files come only with the next run.
        assertStatus(TaskStatus.COMPLETED, downloadTask());
        runJob("download");

        assertStatus(TaskStatus.DOWNLOADED, downloadTask());
        String first = ACC + "_" + DAY + "_7001_100.00_D_6222001.pdf";
        String second = ACC + "_" + DAY + "_7002_88.50_C_6222002.pdf";
        // The names differ first at 7001 versus 7002, so first sorts before second.
        assertEquals(List.of(first, second), detailFileNames().subList(0, 2));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, second)));

        IFileInfo parsed = fileInfo(BANK, second);
        assertEquals(ACC, parsed.getAccNo());
        assertEquals(YESTERDAY, parsed.getDate());
        // The receipt number is read back as the bare serial 7002.
        assertEquals("7002", parsed.getReceiptNo());
    }
}
