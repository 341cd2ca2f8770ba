/*
 * Starts an HXB_DC front end over a temporary folder holding two PDF receipts for yesterday, and
 * gives each case a fresh database and a login for the account. The first case runs create and
 * download, then download again, and checks the stored files and the fields parsed from their
 * names. The second adds a receipt that disappears between the list and file steps and checks the
 * task still finishes with the other two. The third turns on the message-based query and checks
 * the receipt fields and receipt number built from the bank's answer.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
import static kd.ebg.receipt.example.HostTestSupport.queryReceipts;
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

import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponse;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.hxb.HxbDcFrontEnd;

/**
 * HXB_DC against its stand-in: the download task (xhj8035 list, xhj8036 files) and the bank's own receipt
 * query (xhj5003) through ReceiptMethod, the step behind the licence check.
 */
class HxbDcDownloadTest {

    private static final String BANK = "HXB_DC";
    private static final String LOGIN = "HXB_LOGIN_1";
    private static final String ACC = "6230000100010001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 hxb receipt 5001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 hxb receipt 5002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static HxbDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // The parts of these names feed the later assertions: serial number, amount, D or C flag
        // and counterparty account; the second name has no trailing name part.
        folder.put(ACC, YESTERDAY, "5001_100.00_D_6222999900001111_ACME.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "5002_2500.50_C_6222999900002222.pdf", PDF_2);
        bank = HxbDcFrontEnd.start(0, bankFolder);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
        // Every case starts from this login, with only the IP and port of the front end started in
        // startProgramAndBank.
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort())));
    }

    @Test
    void downloadListsTheReceiptsAndFetchesEachFile() throws IOException {
        runJobs("create", "download");
        // the list step asks to stop after it: the files come with the next download run
        assertStatus(TaskStatus.COMPLETED, downloadTask(ACC));
        // This second run is the one that fetches the listed files and moves the task to
        // DOWNLOADED.
        runJob("download");

        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        assertEquals(2, task.get("freceipt_num"));
        // The stored name keeps account, day, serial, amount and flag joined by hyphens and drops
        // the counterparty and name parts, e.g. 5001_100.00_D_6222999900001111_ACME.pdf gives
        // ACC-DAY-5001-100.00-D.pdf.
        String name1 = ACC + "-" + DAY + "-5001-100.00-D.pdf";
        String name2 = ACC + "-" + DAY + "-5002-2500.50-C.pdf";
        // Only the first two names are compared, so further detail rows do not fail the check.
        assertEquals(List.of(name1, name2), detailFileNames().subList(0, 2));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, name2)));

        IFileInfo info = fileInfo(BANK, name1);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("5001", info.getReceiptNo());
        assertEquals("100.00", info.getAmount());
        assertEquals("D", info.getCdFlag());
    }

    @Test
    void aReceiptTheBankNoLongerGivesIsLeftOutAndTheOthersAreStored() throws IOException {
        // The third receipt is added for this case only; put returns its path so it can be
        // deleted, and deleteIfExists in finally keeps it out of later cases even if the runs
        // throw.
        Path gone = new ReceiptFolder(bankFolder).put(ACC, YESTERDAY, "5003_9.99_D.pdf", PDF_2);
        try {
            runJobs("create", "download");
            // listed, then gone: the bank answers xhj8036 with its error code and message
            Files.delete(gone);
            runJob("download");
        } finally {
            Files.deleteIfExists(gone);
        }
        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        // The count stays 2: the vanished 5003 receipt is not counted, while the two others are
        // stored.
        assertEquals(2, task.get("freceipt_num"));
    }

    @Test
    void receiptMethodAsksTheBankWhenTheLoginQueriesByMessage() {
        // These two login settings switch the login from file download to asking the bank by
        // message.
        HostTestSupport.bankLoginConfig(BANK, LOGIN, "RECEIPT_FORMAT", "XML");
        HostTestSupport.bankLoginConfig(BANK, LOGIN, "isNSyncDownloadReceipt", "off");
        QueryReceiptResponse response = queryReceipts(BANK, LOGIN, ACC, DAY);

        // A complete flag of 1 is expected from a single query for the day.
        assertEquals(1, response.getBody().getCompleteFlag());
        @SuppressWarnings("unchecked")
        List<ReceiptInfo> receipts = response.getBody().getReceiptInfos();
        assertEquals(2, receipts.size());
        // The first receipt is the debit one: its debit amount comes from the file name and its
        // credit amount is "0"; the flag digit in its receipt number is 1.
        ReceiptInfo paid = receipts.get(0);
        assertEquals(ACC, paid.getAccNo());
        assertEquals("6222999900001111", paid.getOppAccNo());
        assertEquals("100.00", paid.getDebitAmount());
        assertEquals("0", paid.getCreditAmount());
        assertEquals("5001", paid.getEbillKey());
        // the old match rule: date + serial number + flag + amount + counterparty account
        assertEquals(DAY + "50011100.006222999900001111", paid.getReceiptNo());
        ReceiptInfo received = receipts.get(1);
        assertEquals("2500.50", received.getCreditAmount());
        // For this credit receipt the asserted account number is the counterparty number from the
        // file name, not ACC.
        assertEquals("6222999900002222", received.getAccNo());
    }
}
