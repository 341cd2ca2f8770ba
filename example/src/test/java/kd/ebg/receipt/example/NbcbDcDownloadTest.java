package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.account;
import static kd.ebg.receipt.example.HostTestSupport.bankLogin;
import static kd.ebg.receipt.example.HostTestSupport.row;
import static kd.ebg.receipt.example.HostTestSupport.rows;
import static kd.ebg.receipt.example.HostTestSupport.runJob;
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
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.nbcb.NbcbDcFrontEnd;

/**
 * D21 NBCB_DC against its stand-in: the list step orders the day's receipts (srv193), the download step asks where the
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
        runDownload("JYXH");
    }

    @Test
    void downloadFetchesTheOrderedZipByTheRequestSerialNumber() throws IOException {
        runDownload("serialNo");
    }

    private static void runDownload(String checkPutParam) throws IOException {
        HostTestSupport.freshDatabase();
        bankLogin(BANK, LOGIN, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "userID", "NBCB0001",
                "urlPre", "http://127.0.0.1:" + bank.getPort() + "/", "checkPutParam", checkPutParam));
        account(LOGIN, ACC);
        runJob("create");
        // the list step asks to stop after it, so the zip comes with the second download run
        runJob("download");
        runJob("download");

        Map<String, Object> task = row("SELECT t.* FROM t_receipt_download_task t JOIN t_aqap_bank_acnt a ON a.fid = t.facc_no"
                + " WHERE a.fnumber = ?", ACC);
        assertEquals(String.valueOf(TaskStatus.DOWNLOADED.getId()), task.get("fstatus"), String.valueOf(task.get("fexp_msg")));
        assertEquals(2, task.get("freceipt_num"));
        String name1 = ACC + "_" + YESTERDAY + "_770001_100.00.pdf";
        String name2 = ACC + "_" + YESTERDAY + "_770002_2500.50.pdf";
        List<Map<String, Object>> details = rows("SELECT ffile_name FROM t_receipt_detail ORDER BY ffile_name");
        assertEquals(List.of(name1, name2), List.of(details.get(0).get("ffile_name"), details.get(1).get("ffile_name")));
        Path bak = Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate(BANK, ACC, DAY));
        assertArrayEquals(PDF_1, Files.readAllBytes(bak.resolve(name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bak.resolve(name2)));

        IFileInfo info = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo(BANK, name2);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("770002", info.getReceiptNo());
        assertEquals("2500.50", info.getAmount());
    }
}
