/*
 * Checks the CITIC_DC list and download steps against CiticDcFrontEnd, which serves PDFs from one
 * temporary folder shared by both tests. Ten receipts for one account span two list pages, and a
 * single create-and-download pass must end DOWNLOADED with all ten stored. Each stored name is
 * built from account, day, bank serial and D/C flag. A second test adds, for another account, a
 * file without a receipt number and bounds the run with a timeout, so a listing that never ends
 * fails instead of hanging. The front end is started once; each test empties the database itself.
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
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.citic.CiticDcFrontEnd;
import stubs.banks.common.ReceiptFolder;

/**
 * CITIC_DC against its stand-in: the list step pages through DLEDDRSQ (nine rows a page), the download step asks
 * for each receipt file (DLEDDRDL, base64 in GBK XML).
 */
class CiticDcDownloadTest {

    private static final String BANK = "CITIC_DC";
    private static final String LOGIN = "CITIC_LOGIN_1";
    private static final String USER = "citic01";
    private static final String ACC = "7111010100010001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /** Ten receipts (two list pages); the bank's serial is the day, 88, a 12-digit number and 00. */
    private static final int COUNT = 10;

    @TempDir
    static Path bankFolder;
    private static CiticDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        for (int i = 1; i <= COUNT; i++) {
            // Even i are credits with no counterparty and odd i are debits with counterparty
            // 6222999900001111; the amount is i followed by 00.00, e.g. i = 3 gives 300.00.
            folder.put(ACC, YESTERDAY, brseqNo(i) + "_" + i + "00.00_" + (i % 2 == 0 ? "C" : "D_6222999900001111") + ".pdf", pdf(i));
        }
        // Started after the folder is filled; USER goes both here and to the login as its
        // username.
        bank = CiticDcFrontEnd.start(0, bankFolder, USER);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @Test
    void downloadPagesThroughTheListAndFetchesEachReceipt() throws IOException {
        HostTestSupport.freshDatabase();
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "username", USER,
                "clientId", "C0001"));
        runJobs("create", "download");

        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        // freceipt_num must be the Integer 10, which takes rows from both list pages.
        assertEquals(COUNT, task.get("freceipt_num"));
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= COUNT; i++) {
            // The zero padding in brseqNo keeps the sorted order equal to the i order, with 10
            // after 9. For i = 2 the name is ACC-DAY-DAY8800000000000200-C.pdf.
            expected.add(ACC + "-" + DAY + "-" + brseqNo(i) + "-" + (i % 2 == 0 ? "C" : "D") + ".pdf");
        }
        assertEquals(expected, detailFileNames());
        for (int i = 1; i <= COUNT; i++) {
            assertArrayEquals(pdf(i), Files.readAllBytes(bakFile(BANK, ACC, DAY, expected.get(i - 1))));
        }

        // This is i = 2, whose serial is DAY followed by 8800000000000200. The parser returns
        // 88000000000002, the 14 digits between the day and the final 00.
        IFileInfo info = fileInfo(BANK, expected.get(1));
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("88000000000002", info.getReceiptNo());
        assertEquals("C", info.getCdFlag());
    }

    @Test
    void aListedRowWithoutAReceiptNumberIsSkippedAndTheListingEnds() {
        HostTestSupport.freshDatabase();
        // A second account, so the ten files stored for ACC are not listed in this test.
        String acc = "7111010100010002";
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(acc, YESTERDAY, brseqNo(1) + "_100.00_C.pdf", pdf(1));
        // The name starts with _, so the serial part is empty and the listed row has no receipt
        // number.
        folder.put(acc, YESTERDAY, "_200.00_C.pdf", pdf(2));
        loginWithAccount(BANK, LOGIN, acc, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "username", USER,
                "clientId", "C0001"));
        // assertTimeoutPreemptively runs the lambda on another thread, so the request context is
        // captured here and set again inside it.
        RequestContext context = RequestContext.get();
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            RequestContext.set(context);
            runJobs("create", "download");
        });

        Map<String, Object> task = downloadTask(acc);
        assertStatus(TaskStatus.DOWNLOADED, task);
        // Only the numbered receipt is counted.
        assertEquals(1, task.get("freceipt_num"));
    }

    private static String brseqNo(int i) {
        // E.g. i = 7 gives DAY followed by 8800000000000700: 88, the number padded to 12 digits,
        // then 00, which is 24 characters with the 8-digit day.
        return DAY + String.format("88%012d00", i);
    }

    private static byte[] pdf(int i) {
        // The content includes the serial, so every PDF differs and a mix-up between files shows
        // in the byte comparison.
        return ("%PDF-1.4 citic receipt " + brseqNo(i)).getBytes(StandardCharsets.US_ASCII);
    }
}
