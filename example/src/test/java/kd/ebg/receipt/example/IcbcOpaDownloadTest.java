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
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.icbc.IcbcOpaPushFolder;

/**
 * ICBC_OPA (020_opa) against the bank's push folder: the day's zips (head-office new layout) by SFTP or the front-end
 * file service, unzipped into the account's receipts.
 */
class IcbcOpaDownloadTest {

    private static final String BANK = "ICBC_OPA";
    private static final String LOGIN = "ICBC_OPA_LOGIN_1";
    private static final String CIS = "040690000600123";
    private static final String ACC = "3602004409001385770";
    private static final String OTHER_ACC = "3602004409001385999";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 ICBC receipt 20317000106".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 ICBC receipt 20317000107".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    @TempDir
    static Path pushFolder;
    private static FolderSftpServer sftp;
    private static FrontFileService front;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "20317000106.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "20317000107.pdf", PDF_2);
        folder.put(OTHER_ACC, YESTERDAY, "20317000108.pdf", PDF_2);
        folder.put(ACC, YESTERDAY.minusDays(1), "20317000001.pdf", PDF_1);
        IcbcOpaPushFolder.pack(bankFolder, pushFolder, CIS, "MASTER_NEW_VERSION");
        sftp = FolderSftpServer.start(pushFolder, "icbc", "secret", 0);
        front = FrontFileService.start(pushFolder, 0);
    }

    @AfterAll
    static void stopBank() {
        sftp.close();
        front.close();
    }

    @Test
    void downloadTakesTheDaysZipBySftpAndKeepsTheAccountsReceipts() throws IOException {
        login(Map.of("receipt_achieve_way", "sftp", "bank_ftp_ip", "127.0.0.1", "bank_ftp_port", String.valueOf(sftp.getPort()),
                "ftp_path", "/", "ftp_user_name", "icbc", "ftp_password", "secret"));

        runJob("create");
        runJob("download");

        assertReceiptsStored();
    }

    @Test
    void downloadTakesTheDaysZipFromTheFrontEndFileService() throws IOException {
        login(Map.of("receipt_achieve_way", "bank_login", "front_proxy_path", "/"));
        sql("INSERT INTO t_aqap_proxy_config (fid, fproxy_host, fproxy_port, fcustom_id) VALUES (1, '127.0.0.1', ?, ?)",
                String.valueOf(front.getPort()), HostTestSupport.tenant());

        runJob("create");
        runJob("download");

        assertReceiptsStored();
    }

    private static void login(Map<String, String> fileWay) {
        HostTestSupport.freshDatabase();
        Map<String, String> config = new HashMap<>(fileWay);
        config.put("userID", CIS);
        config.put("pushFileType", "MASTER_NEW_VERSION");
        bankLogin(BANK, LOGIN, config);
        account(LOGIN, ACC);
    }

    private static void assertReceiptsStored() throws IOException {
        Map<String, Object> task = row("SELECT * FROM t_receipt_download_task");
        assertEquals(String.valueOf(TaskStatus.DOWNLOADED.getId()), task.get("fstatus"), String.valueOf(task.get("fexp_msg")));
        List<Map<String, Object>> details = rows("SELECT ffile_name FROM t_receipt_detail ORDER BY ffile_name");
        String first = ACC + "_" + DAY + "_20317000106_0000#0001#00001#00000001_00001.pdf";
        String second = ACC + "_" + DAY + "_20317000107_0000#0001#00001#00000001_00002.pdf";
        assertEquals(List.of(first, second), List.of(details.get(0).get("ffile_name"), details.get(1).get("ffile_name")));
        Path bak = Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate(BANK, ACC, DAY));
        assertArrayEquals(PDF_1, Files.readAllBytes(bak.resolve(first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bak.resolve(second)));

        // the parser reads the receipt number by the bank login's push layout
        EBContext.setContext(EBContext.builder().customID(HostTestSupport.tenant()).bankLoginID(LOGIN).bankVersionID(BANK).build());
        try {
            IFileInfo parsed = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo(BANK, second);
            assertEquals("20317000107", parsed.getReceiptNo());
        } finally {
            EBContext.destroy();
        }
    }
}
