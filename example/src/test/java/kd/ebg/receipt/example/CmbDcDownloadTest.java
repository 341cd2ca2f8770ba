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

import stubs.banks.cmb.CmbDcFrontEnd;
import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;

/**
 * CMB_DC (011_dc) against its front-end stand-in: the SDKCSFDFBRTIMG request makes the front end push the day's
 * receipt images, which the program polls and fetches by SFTP or through the front-end file service. Each case takes
 * about half a minute: the program waits 10 s after each accepted request and between two listings.
 */
class CmbDcDownloadTest {

    private static final String BANK = "CMB_DC";
    private static final String LOGIN = "CMB_LOGIN_1";
    private static final String LGNNAM = "CMBUSER01";
    private static final String ACC = "755900000000001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] JPG_1 = "JPEG CMB receipt 1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] JPG_2 = "JPEG CMB receipt 2".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static CmbDcFrontEnd bank;
    private static FolderSftpServer sftp;
    private static FrontFileService front;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "R2001.jpg", JPG_1);
        folder.put(ACC, YESTERDAY, "R2002.jpg", JPG_2);
        bank = CmbDcFrontEnd.start(0, bankFolder, LGNNAM);
        sftp = FolderSftpServer.start(bankFolder, "cmb", "secret", 0);
        front = FrontFileService.start(bankFolder, 0);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
        sftp.close();
        front.close();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadRequestsTheImagesAndFetchesThemBySftp() throws IOException {
        login(Map.of("receipt_achieve_way", "sftp", "bank_ftp_ip", "127.0.0.1", "bank_ftp_port", String.valueOf(sftp.getPort()),
                "ftp_path", "/" + CmbDcFrontEnd.OUT_DIR, "ftp_user_name", "cmb", "ftp_password", "secret"));

        runJob("create");
        runJob("download");

        assertReceiptsStored();
    }

    @Test
    void downloadFetchesThePushedImagesThroughTheFrontEndFileService() throws IOException {
        login(Map.of("receipt_achieve_way", "bank_login", "front_proxy_path", CmbDcFrontEnd.OUT_DIR));
        sql("INSERT INTO t_aqap_proxy_config (fid, fproxy_host, fproxy_port, fcustom_id) VALUES (1, '127.0.0.1', ?, ?)",
                String.valueOf(front.getPort()), HostTestSupport.tenant());

        runJob("create");
        runJob("download");

        assertReceiptsStored();
    }

    private static void login(Map<String, String> fileWay) {
        Map<String, String> config = new HashMap<>(fileWay);
        config.put("ip", "127.0.0.1");
        config.put("exchangePort", String.valueOf(bank.getPort()));
        config.put("LGNNAM", LGNNAM);
        bankLogin(BANK, LOGIN, config);
        account(LOGIN, ACC);
    }

    private static void assertReceiptsStored() throws IOException {
        Map<String, Object> task = row("SELECT * FROM t_receipt_download_task");
        assertEquals(String.valueOf(TaskStatus.DOWNLOADED.getId()), task.get("fstatus"), String.valueOf(task.get("fexp_msg")));
        assertEquals(2, task.get("freceipt_num"));
        String first = ACC + "_" + DAY + "_R2001.jpg";
        List<Map<String, Object>> details = rows("SELECT ffile_name FROM t_receipt_detail ORDER BY ffile_name");
        assertEquals(2, details.size());
        assertEquals(first, details.get(0).get("ffile_name"));
        assertEquals(ACC + "_" + DAY + "_R2002.jpg", details.get(1).get("ffile_name"));
        Path bak = Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate(BANK, ACC, DAY));
        assertArrayEquals(JPG_1, Files.readAllBytes(bak.resolve(first)));
        assertArrayEquals(JPG_2, Files.readAllBytes(bak.resolve(ACC + "_" + DAY + "_R2002.jpg")));

        IFileInfo parsed = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo(BANK, first);
        assertEquals(ACC, parsed.getAccNo());
        assertEquals("R2001", parsed.getReceiptNo());
    }
}
