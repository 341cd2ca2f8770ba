/*
 * Runs the ZJRC_DC download for a login set up with two receipt types. Seven receipts are placed
 * in the bank folder; the six of one type are enough to need two list pages. The front end is
 * started once on exchange and front ports chosen by the system. The single test checks the stored
 * names in full order, each file's bytes, and the fields parsed from the last name. Every expected
 * name and byte array is derived from FILES, so adding a file there extends all the checks.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.zjrc.ZjrcDcFrontEnd;

/**
 * ZJRC_DC against its stand-in: for each receipt type of the login the list step pages through the relay's receipt
 * list (100025), fetches each receipt page (100024) and has the front end turn it into PDF (H2P).
 */
class ZjrcDcDownloadTest {

    private static final String BANK = "ZJRC_DC";
    private static final String LOGIN = "ZJRC_LOGIN_1";
    private static final String ACC = "2010000100010001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * yyyyMMdd with no separators; it both opens and closes each stored name and names the backup
     * day folder.
     */
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /** Six settlement receipts (type 01-1-01: two list pages) and one interest receipt (type 03-2-01). */
    private static final List<String> FILES = List.of("100200301_1.pdf", "100200302_1.pdf", "100200303_1.pdf",
            "100200304_1.pdf", "100200305_1.pdf", "100200306_1.pdf", "100200307_2_03-2-01.pdf");

    @TempDir
    static Path bankFolder;
    private static ZjrcDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // The content of each file comes from its own name through pdf, so the byte checks can
        // tell every file apart.
        for (String file : FILES) {
            folder.put(ACC, YESTERDAY, file, pdf(file));
        }
        // The two port arguments are 0, so free ports are picked; login reads them back through
        // getPort and getFrontPort.
        bank = ZjrcDcFrontEnd.start(0, 0, bankFolder);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @Test
    void downloadListsEachReceiptTypeAndStoresTheConvertedPages() throws IOException {
        HostTestSupport.freshDatabase();
        // warrantType lists the two receipt types, separated by a semicolon, that the list step
        // walks one after another.
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()),
                "frontProxy_Port", String.valueOf(bank.getFrontPort()), "CORP_NO", "ZJRC0001", "OpNo", "op01",
                "warrantType", "结算业务回单;单笔利息回单", "SING_SERVER_IP", "127.0.0.1", "signPort", "8001",
                "signProtocol", "http", "BANK_REQUST_URI", "bce/bceElecWarrentQuery.do"));
        runJobs("create", "download");

        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        // All seven receipts, across both types and both list pages, have to be counted.
        assertEquals(FILES.size(), task.get("freceipt_num"));
        List<String> expected = new ArrayList<>();
        for (String file : FILES) {
            // For example, 100200307_2_03-2-01.pdf splits into 100200307, 2 and 03-2-01. The
            // expected name is DAY_ACC_100200307_2_DAY.pdf, so the type part is not kept.
            String[] parts = file.replace(".pdf", "").split("_");
            expected.add(DAY + "_" + ACC + "_" + parts[0] + "_" + parts[1] + "_" + DAY + ".pdf");
        }
        // The whole list is compared, not a prefix, so the count and the order of the stored
        // entries must match FILES exactly.
        assertEquals(expected, detailFileNames());
        for (int i = 0; i < FILES.size(); i++) {
            assertArrayEquals(pdf(FILES.get(i)), Files.readAllBytes(bakFile(BANK, ACC, DAY, expected.get(i))));
        }

        // Index 6 is the interest receipt, the only one of the second type, so it also checks that
        // names of that type parse.
        IFileInfo info = fileInfo(BANK, expected.get(6));
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("100200307", info.getReceiptNo());
    }

    private static byte[] pdf(String file) {
        // Builds a PDF-looking body that is unique for each file name.
        return ("%PDF-1.4 zjrc receipt " + file).getBytes(StandardCharsets.US_ASCII);
    }
}
