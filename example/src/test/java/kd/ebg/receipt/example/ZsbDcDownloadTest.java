package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.account;
import static kd.ebg.receipt.example.HostTestSupport.bankLogin;
import static kd.ebg.receipt.example.HostTestSupport.row;
import static kd.ebg.receipt.example.HostTestSupport.rows;
import static kd.ebg.receipt.example.HostTestSupport.runJob;
import static kd.ebg.receipt.example.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.zsb.ZsbDcFrontEnd;

/**
 * D29 ZSB_DC against its stand-in: the download task reads the day's detail file (200112), asks for each receipt
 * (200120), then fetches the files by SFTP, or through the front-end file service.
 */
class ZsbDcDownloadTest {

    private static final String BANK = "ZSB_DC";
    private static final String LOGIN = "ZSB_LOGIN_1";
    private static final String CORP = "ZSB000123";
    private static final String ACC = "3310000100010001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 zsb receipt 9001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 zsb receipt 9002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static ZsbDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "9001_100.00_D.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "9002_2500.50_C.pdf", PDF_2);
        bank = ZsbDcFrontEnd.start(0, bankFolder, CORP);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadReadsTheDetailFileAndFetchesTheReceiptsBySftp() throws IOException {
        try (FolderSftpServer sftp = FolderSftpServer.start(bankFolder, "zsb", "zsb!pass", 0)) {
            Map<String, String> config = login();
            config.putAll(Map.of("receipt_achieve_way", "sftp", "bank_ftp_ip", "127.0.0.1", "bank_ftp_port",
                    String.valueOf(sftp.getPort()), "ftp_path", "/" + ZsbDcFrontEnd.OUTBOX, "ftp_user_name", "zsb",
                    "ftp_password", "zsb!pass"));
            bankLogin(BANK, LOGIN, config);
            account(LOGIN, ACC);
            runDownload();
        }
        assertDownloaded();
    }

    @Test
    void downloadReadsTheDetailFileAndFetchesTheReceiptsThroughTheFrontEndMachine() throws IOException {
        try (FrontFileService front = FrontFileService.start(bankFolder, 0)) {
            Map<String, String> config = login();
            config.putAll(Map.of("receipt_achieve_way", "bank_login", "front_proxy_path", ZsbDcFrontEnd.OUTBOX));
            bankLogin(BANK, LOGIN, config);
            account(LOGIN, ACC);
            sql("INSERT INTO t_aqap_proxy_config (fid, fproxy_host, fproxy_port, fcustom_id) VALUES (1, '127.0.0.1', ?, ?)",
                    String.valueOf(front.getPort()), HostTestSupport.tenant());
            runDownload();
        }
        assertDownloaded();
    }

    private static Map<String, String> login() {
        return new HashMap<>(Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "corpNo", CORP));
    }

    /** The list step asks to stop after it, so the files come with the second download run. */
    private static void runDownload() {
        runJob("create");
        runJob("download");
        runJob("download");
    }

    private static void assertDownloaded() throws IOException {
        Map<String, Object> task = row("SELECT t.* FROM t_receipt_download_task t JOIN t_aqap_bank_acnt a ON a.fid = t.facc_no"
                + " WHERE a.fnumber = ?", ACC);
        assertEquals(String.valueOf(TaskStatus.DOWNLOADED.getId()), task.get("fstatus"), String.valueOf(task.get("fexp_msg")));
        assertEquals(2, task.get("freceipt_num"));
        String name1 = ACC + "-" + DAY + "-9001.pdf";
        String name2 = ACC + "-" + DAY + "-9002.pdf";
        List<Map<String, Object>> details = rows("SELECT ffile_name FROM t_receipt_detail ORDER BY ffile_name");
        assertEquals(List.of(name1, name2), List.of(details.get(0).get("ffile_name"), details.get(1).get("ffile_name")));
        Path bak = Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate(BANK, ACC, DAY));
        assertArrayEquals(PDF_1, Files.readAllBytes(bak.resolve(name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bak.resolve(name2)));

        IFileInfo info = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo(BANK, name1);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("9001", info.getReceiptNo());
    }
}
