/*
 * Tests the CCB_CCIP download step on its own. The two PDFs are placed under the account and
 * yesterday's date in a temporary folder, and a CcbCcipProxy on a free port serves them. Because
 * no listing step runs, the test writes the day's task and two receipt rows itself, after login
 * and the create job, so the rows can copy their columns from that task. After one download run it
 * checks several things: the task and the rows are DOWNLOADED, each backup file holds exactly the
 * bytes placed in the folder, and the parser reads account, date, receipt number and amount back
 * from the generated file name.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.inLoginContext;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
import static kd.ebg.receipt.example.HostTestSupport.rows;
import static kd.ebg.receipt.example.HostTestSupport.runJob;
import static kd.ebg.receipt.example.HostTestSupport.sql;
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

import kd.bos.id.ID;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.CCBCCIPFileParser;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.ccb.CcbCcipProxy;
import stubs.banks.common.ReceiptFolder;

/**
 * CCB_CCIP (007_receipt) against its proxy stand-in. The module has no fetch-list step, so the test puts the day's task
 * and its receipt rows in the state that step leaves them (COMPLETED, file name and the bank's file name as link); the
 * download step then takes each file from the proxy's file port as hex text.
 */
class CcbCcipDownloadTest {

    private static final String BANK = "CCB_CCIP";
    private static final String LOGIN = "CCB_CCIP_LOGIN_1";
    private static final String ACC = "44050149010900001234";
    /**
     * Computed once when the class loads, so the folder, the file names and the assertions all use
     * the same day even if the run crosses midnight.
     */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * BASIC_ISO_DATE gives yyyyMMdd, the day segment that bakFile uses to find the backup file.
     */
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * Encoded as US-ASCII so the byte comparison with the backup file does not depend on the
     * default charset; the two contents differ, so swapped files would fail.
     */
    private static final byte[] PDF_1 = "%PDF-1.4 CCB receipt R001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 CCB receipt R002".getBytes(StandardCharsets.US_ASCII);

    /**
     * Static, so JUnit creates one directory for the whole class and removes it afterwards; the
     * proxy serves files from it.
     */
    @TempDir
    static Path bankFolder;
    private static CcbCcipProxy proxy;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // Files go in before the proxy is started, so they are in place before any request can
        // reach it.
        folder.put(ACC, YESTERDAY, "CCB_R001.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "CCB_R002.pdf", PDF_2);
        // Port 0 lets the proxy take a free port; getPort returns the real one, which becomes the
        // login's ebgProxyFilePort.
        proxy = CcbCcipProxy.start(0, bankFolder);
    }

    @AfterAll
    static void stopBank() {
        proxy.close();
    }

    @Test
    void downloadTakesEachListedFileFromTheProxyFilePort() throws IOException {
        // The database is emptied first, so the login, task and rows set up below are the only
        // data the jobs see.
        HostTestSupport.freshDatabase();
        // Only ebgProxyFilePort is the port of a server started here; exchangePort is 1, so the
        // download has to reach the proxy through the file port.
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", "1", "ebgProxyFilePort",
                String.valueOf(proxy.getPort()), "ccipPushMode", "false"));
        // The create job makes the day's download task that listed() copies its bank, login,
        // account, custom id and date from.
        runJob("create");
        // The same generated name is later handed to fileInfo, which must read R002 and 2300.10
        // back from it; the amount keeps its trailing zero as a string.
        String first = CCBCCIPFileParser.createFileName(ACC, YESTERDAY, "R001", "150.00");
        String second = CCBCCIPFileParser.createFileName(ACC, YESTERDAY, "R002", "2300.10");
        // Each row pairs the program's file name with the bank's file name, stored as the link,
        // under which the proxy finds the file.
        listed(first, "CCB_R001.pdf");
        listed(second, "CCB_R002.pdf");
        // Has no WHERE clause, so it updates every task row, here the one made by create. It sets
        // COMPLETED and a receipt count of 2, the state the download job expects a listed task to
        // be in.
        sql("UPDATE t_receipt_download_task SET fstatus = ?, freceipt_num = 2", String.valueOf(TaskStatus.COMPLETED.getId()));

        runJob("download");

        assertStatus(TaskStatus.DOWNLOADED, downloadTask());
        // The check on the next line assumes first sorts before second under this ORDER BY.
        List<Map<String, Object>> details = rows("SELECT ffile_name, fstatus FROM t_receipt_detail ORDER BY ffile_name");
        assertEquals(List.of(first, second), List.of(details.get(0).get("ffile_name"), details.get(1).get("ffile_name")));
        assertEquals(String.valueOf(TaskStatus.DOWNLOADED.getId()), details.get(1).get("fstatus"));
        // bakFile builds the backup path from bank, account, day and the program's file name; the
        // stored bytes must equal the folder's bytes exactly.
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, second)));

        // The parser lookup runs with BANK and LOGIN set as the current context.
        inLoginContext(BANK, LOGIN, () -> {
            IFileInfo parsed = fileInfo(BANK, second);
            assertEquals(ACC, parsed.getAccNo());
            assertEquals(YESTERDAY, parsed.getDate());
            assertEquals("R002", parsed.getReceiptNo());
            assertEquals("2300.10", parsed.getAmount());
        });
    }

    /** A receipt row of the day's task as the fetch-list step stores it. */
    private static void listed(String fileName, String fileLink) {
        // Uses INSERT ... SELECT from the task table, so it inserts one row per task, here exactly
        // one. The task id is cast to text for frefid, which links the row to its task. Status,
        // match flag and upload flag are stored as the string form of their enum ids.
        sql("INSERT INTO t_receipt_detail (fid, fbank_version, fbank_login, facc_no, ffile_name, ffile_link, fcustom_id, ftrans_date,"
                        + " fstatus, frefid, fmatch_flag, fupload_flag) SELECT ?, t.fbank_version, t.fbank_login, t.facc_no, ?, ?,"
                        + " t.fcustom_id, t.ftrans_date, ?, CAST(t.fid AS VARCHAR), ?, ? FROM t_receipt_download_task t",
                ID.genLongId(), fileName, fileLink, String.valueOf(TaskStatus.COMPLETED.getId()),
                String.valueOf(MatchStatusEnum.SATRT.getId()), String.valueOf(UploadStatusEnum.UN_UPLOAD.getId()));
    }
}
