/*
 * Runs the CIB_DC download task and the bank's direct receipt query against CibDcFrontEnd, which
 * serves two PDFs from a temporary folder on a message port and a separate file port. Before each
 * test the database is emptied and the login with account is written again, so the three tests
 * share no tasks or rows. The download path needs two download runs: the first ends COMPLETED
 * after listing, and the second brings the files and sets DOWNLOADED. The other tests check that
 * an unknown account leaves the bank's error code in the task message, and that a query by message
 * returns both receipts with their fields.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import stubs.banks.cib.CibDcFrontEnd;
import stubs.banks.common.ReceiptFolder;

/**
 * CIB_DC against its stand-in: the download task (ELECTRONICRECEIPTTRNRQ batch, ASYNRECEIPTINFOTRNRQ list, the
 * zip through the netbank.firm file channel) and the bank's own receipt query (SCUSTSTMTTRNRQ) through
 * ReceiptMethod, the step behind the licence check.
 */
class CibDcDownloadTest {

    private static final String BANK = "CIB_DC";
    private static final String LOGIN = "CIB_LOGIN_1";
    /**
     * The same CID goes to the front end and to the login, so both sides use one value.
     */
    private static final String CID = "1100343164";
    private static final String ACC = "117010100100000177";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 cib receipt 7001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 cib receipt 7002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    /**
     * A second temporary directory, given to the login as fileReceivePath and kept apart from the
     * folder the bank serves.
     */
    @TempDir
    static Path receivePath;
    private static CibDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // The bank-side name carries serial, amount, D/C flag, counterparty account and an
        // optional name. The query test reads these back as 7001, 100.00, a debit,
        // 6222999900001111 and ACME, and the second file has no name part.
        folder.put(ACC, YESTERDAY, "7001_100.00_D_6222999900001111_ACME.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "7002_2500.50_C_6222999900002222.pdf", PDF_2);
        // Both ports are 0, so the message port and the file port are each picked freely and read
        // back with getPort and getFilePort.
        bank = CibDcFrontEnd.start(0, 0, bankFolder, CID);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
        // receiptDownloadPort is the front end's file port, separate from the exchangePort that
        // carries the messages.
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "CID", CID,
                "OpNo", "op01", "pwd", "secret", "receiptDownloadPort", String.valueOf(bank.getFilePort()),
                "fileReceivePath", receivePath.toString()));
    }

    @Test
    void downloadGetsTheDaysZipThroughTheFileChannel() throws IOException {
        runJobs("create", "download");
        // the list step asks to stop after it: the files come with the next download run
        assertStatus(TaskStatus.COMPLETED, downloadTask(ACC));
        // This second run finds the task COMPLETED and fetches the zip through the file channel.
        runJob("download");

        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        // assertEquals with an int boxes 2 to an Integer, so the column must come back as an
        // Integer for this to pass.
        assertEquals(2, task.get("freceipt_num"));
        // Program file names are the day, the account, then the day joined directly to the serial,
        // e.g. DAY_ACC_DAY7001.pdf for serial 7001.
        String name1 = DAY + "_" + ACC + "_" + DAY + "7001.pdf";
        String name2 = DAY + "_" + ACC + "_" + DAY + "7002.pdf";
        // Only the first two detail names are compared.
        assertEquals(List.of(name1, name2), detailFileNames().subList(0, 2));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, name2)));

        IFileInfo info = fileInfo(BANK, name1);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        // The parsed receipt number is the day joined to the bank serial, not the serial alone.
        assertEquals(DAY + "7001", info.getReceiptNo());
    }

    @Test
    void anUnknownAccountRecordsTheBanksCode() {
        // No receipts are stored in the bank folder for this account.
        String unknown = "117010100199999999";
        HostTestSupport.account(LOGIN, unknown);
        runJobs("create", "download");

        Map<String, Object> task = downloadTask(unknown);
        // The failure leaves the task RETRYING rather than DOWNLOADED, with the bank's text kept
        // in fexp_msg.
        assertStatus(TaskStatus.RETRYING, task);
        String message = String.valueOf(task.get("fexp_msg"));
        // The message must hold the front end's error code in brackets followed by the account
        // text; the message itself is printed if the assertion fails.
        assertTrue(message.contains("[" + CibDcFrontEnd.ERR_ACCOUNT + "]:账号[" + unknown + "]"), message);
    }

    @Test
    void receiptMethodAsksTheBankWhenTheLoginQueriesByMessage() {
        // Both login settings are stored before the query; the results below are the bank's
        // entries for ACC on DAY, parsed from the folder's file names.
        HostTestSupport.bankLoginConfig(BANK, LOGIN, "RECEIPT_FORMAT", "XML");
        HostTestSupport.bankLoginConfig(BANK, LOGIN, "isNSyncDownloadReceipt", "off");
        QueryReceiptResponse response = queryReceipts(BANK, LOGIN, ACC, DAY);

        // A complete flag of 1 is expected, with both receipts in this single response.
        assertEquals(1, response.getBody().getCompleteFlag());
        @SuppressWarnings("unchecked")
        List<ReceiptInfo> receipts = response.getBody().getReceiptInfos();
        assertEquals(2, receipts.size());
        // The list follows the folder's file order, so 7001, the debit, comes first.
        ReceiptInfo paid = receipts.get(0);
        assertEquals(ACC, paid.getAccNo());
        assertEquals("6222999900001111", paid.getOppAccNo());
        assertEquals("ACME", paid.getOppAccName());
        assertEquals("100.00", paid.getDebitAmount());
        // A debit reports its credit amount as the string 0, and the counterparty account and name
        // come from the file name parts.
        assertEquals("0", paid.getCreditAmount());
        assertEquals("7001", paid.getTranSerialNo());
        assertEquals(DAY, paid.getTransDate());
        assertEquals("2500.50", receipts.get(1).getCreditAmount());
        assertEquals("7002", receipts.get(1).getTranSerialNo());
    }
}
