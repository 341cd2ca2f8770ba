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

import stubs.banks.bocom.BocomDcFrontEnd;
import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;

/**
 * BOCOM_DC (003_dc) against its stand-in: the customer's batch zip of the day by SFTP or the front-end file service,
 * the account's zip inside it, its summary file and receipts.
 */
class BocomDcDownloadTest {

    private static final String BANK = "BOCOM_DC";
    private static final String LOGIN = "BOCOM_LOGIN_1";
    private static final String CUSTOM_NO = "BOCOM0001";
    private static final String ACC = "310066123018010012345";
    /** Another account of the customer, in the same batch. */
    private static final String OTHER_ACC = "310066123018010099999";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 BOCOM receipt 2024001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 BOCOM receipt 2024002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static FolderSftpServer sftp;
    private static FrontFileService front;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "2024001_1_150.00_D_6222001.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "2024002_1_2500.50_C.pdf", PDF_2);
        folder.put(OTHER_ACC, YESTERDAY, "2024003_1_9.90_D.pdf", PDF_1);
        BocomDcFrontEnd.publish(bankFolder, CUSTOM_NO, YESTERDAY);
        sftp = FolderSftpServer.start(bankFolder, "bocom", "secret", 0);
        front = FrontFileService.start(bankFolder, 0);
    }

    @AfterAll
    static void stopBank() {
        sftp.close();
        front.close();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadUnpacksTheBatchTakenBySftp() throws IOException {
        login(Map.of("receipt_achieve_way", "sftp", "bank_ftp_ip", "127.0.0.1", "bank_ftp_port", String.valueOf(sftp.getPort()),
                "ftp_path", "/", "ftp_user_name", "bocom", "ftp_password", "secret"));

        runJob("create");
        runJob("download");

        assertReceiptsStored();
    }

    @Test
    void downloadUnpacksTheBatchTakenFromTheFrontEndFileService() throws IOException {
        login(Map.of("receipt_achieve_way", "bank_login", "front_proxy_path", "/"));
        sql("INSERT INTO t_aqap_proxy_config (fid, fproxy_host, fproxy_port, fcustom_id) VALUES (1, '127.0.0.1', ?, ?)",
                String.valueOf(front.getPort()), HostTestSupport.tenant());

        runJob("create");
        runJob("download");

        assertReceiptsStored();
    }

    private static void login(Map<String, String> fileWay) {
        Map<String, String> config = new HashMap<>(fileWay);
        config.put("customNo", CUSTOM_NO);
        bankLogin(BANK, LOGIN, config);
        account(LOGIN, ACC);
    }

    private static void assertReceiptsStored() throws IOException {
        Map<String, Object> task = task();
        assertEquals(id(TaskStatus.DOWNLOADED.getId()), task.get("fstatus"), String.valueOf(task.get("fexp_msg")));
        assertEquals(2, task.get("freceipt_num"));
        List<Map<String, Object>> details = rows("SELECT ffile_name FROM t_receipt_detail ORDER BY ffile_name");
        assertEquals(2, details.size());
        String first = ACC + "_" + DAY + "_2024001_1_150.00.pdf";
        String second = ACC + "_" + DAY + "_2024002_1_2500.50.pdf";
        assertEquals(first, details.get(0).get("ffile_name"));
        assertEquals(second, details.get(1).get("ffile_name"));
        Path bak = Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate(BANK, ACC, DAY));
        assertArrayEquals(PDF_1, Files.readAllBytes(bak.resolve(first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bak.resolve(second)));

        IFileInfo parsed = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo(BANK, second);
        assertEquals(ACC, parsed.getAccNo());
        assertEquals(YESTERDAY, parsed.getDate());
        assertEquals("2024002@1", parsed.getReceiptNo());
        assertEquals("2500.50", parsed.getAmount());
    }

    private static Map<String, Object> task() {
        return row("SELECT * FROM t_receipt_download_task");
    }

    private static String id(int id) {
        return String.valueOf(id);
    }
}
