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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.spdb.SpdbDcBisafe;

/**
 * SPDB_DC (024_dc) against its bisafe stand-in: the day's receipt zip by the signed WJ01 file transaction (push way API)
 * or from the SFTP push folder (push way SFTP), unzipped into the account's receipts. The module has no file-name parser.
 */
class SpdbDcDownloadTest {

    private static final String BANK = "SPDB_DC";
    private static final String LOGIN = "SPDB_LOGIN_1";
    private static final String ACC = "97680154740001234";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 SPDB receipt 9001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 SPDB receipt 9002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    @TempDir
    static Path pushFolder;
    private static SpdbDcBisafe bisafe;
    private static FolderSftpServer sftp;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "9001_300.00_D.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "9002_45.60_C.pdf", PDF_2);
        bisafe = SpdbDcBisafe.start(0, 0, bankFolder);
        SpdbDcBisafe.packPushZips(bankFolder, pushFolder);
        sftp = FolderSftpServer.start(pushFolder, "spdb", "secret", 0);
    }

    @AfterAll
    static void stopBank() {
        bisafe.close();
        sftp.close();
    }

    @Test
    void downloadTakesTheDaysZipByTheSignedWj01Transaction() throws IOException {
        login(Map.of("pushWay", "API"));

        runJob("create");
        runJob("download");

        assertReceiptsStored();
    }

    @Test
    void downloadTakesTheDaysZipFromTheSftpPushFolder() throws IOException {
        login(Map.of("pushWay", "SFTP", "receipt_achieve_way", "sftp", "bank_ftp_ip", "127.0.0.1",
                "bank_ftp_port", String.valueOf(sftp.getPort()), "ftp_path", "/", "ftp_user_name", "spdb", "ftp_password", "secret"));

        runJob("create");
        runJob("download");

        assertReceiptsStored();
    }

    private static void login(Map<String, String> way) {
        HostTestSupport.freshDatabase();
        Map<String, String> config = new HashMap<>(way);
        config.put("masterId", "2000040752");
        config.put("biSignIp", "127.0.0.1");
        config.put("biSignPort", String.valueOf(bisafe.getSignPort()));
        config.put("biSafeIP", "127.0.0.1");
        config.put("biSafeFilePort", String.valueOf(bisafe.getFilePort()));
        bankLogin(BANK, LOGIN, config);
        account(LOGIN, ACC);
    }

    private static void assertReceiptsStored() throws IOException {
        Map<String, Object> task = row("SELECT * FROM t_receipt_download_task");
        assertEquals(String.valueOf(TaskStatus.DOWNLOADED.getId()), task.get("fstatus"), String.valueOf(task.get("fexp_msg")));
        List<Map<String, Object>> details = rows("SELECT ffile_name FROM t_receipt_detail ORDER BY ffile_name");
        String first = ACC + "_9001_300.00_D_" + DAY + ".pdf";
        String second = ACC + "_9002_45.60_C_" + DAY + ".pdf";
        assertEquals(List.of(first, second), List.of(details.get(0).get("ffile_name"), details.get(1).get("ffile_name")));
        Path bak = Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate(BANK, ACC, DAY));
        assertArrayEquals(PDF_1, Files.readAllBytes(bak.resolve(first)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bak.resolve(second)));
    }
}
