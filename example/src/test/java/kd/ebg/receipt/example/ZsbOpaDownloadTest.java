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
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kd.bos.id.ID;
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

import stubs.banks.common.ReceiptFolder;
import stubs.banks.zsb.ZsbOpaFrontEnd;

/**
 * D30 ZSB_OPA against its stand-in, through the bank's SDK (its stand-in): the fetch-list step asks the detail
 * service for the day's transactions (yqwfw_qryAccountingDetails and the detail file), then each transaction's receipt
 * file id (yqwfw_qryReceiptInfo); the download step fetches the files.
 */
class ZsbOpaDownloadTest {

    private static final String BANK = "ZSB_OPA";
    private static final String LOGIN = "ZSB_OPA_LOGIN_1";
    private static final String OPENID = "CZB0000123";
    private static final String APPID = "app-4711";
    private static final String APPKEY = "k3y-f0r-app-4711";
    private static final String ACC = "3310010010120100012345";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 zsb receipt 8001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 zsb receipt 8002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static ZsbOpaFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "8001_100.00_D_6222999900001111_ACME.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "8002_2500.50_C_6222999900002222.pdf", PDF_2);
        bank = ZsbOpaFrontEnd.start(0, bankFolder, OPENID, APPID, APPKEY);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
        bankLogin(BANK, LOGIN, Map.of("ip", bank.getBaseUrl(), "fileurl", bank.getFileUrl(), "openid", OPENID, "appid", APPID,
                "appkey", APPKEY, "cfcaAcnum", "cfca-pass", "waiting4Data", "0"));
        certificate("cfcafile", "merchant private key (.sm2)");
        certificate("cerfile", "merchant certificate (.cer)");
        account(LOGIN, ACC);
    }

    @Test
    void downloadListsTheDaysTransactionsAndFetchesTheirReceipts() throws IOException {
        runJob("create");
        runJob("download");
        // the list step asks to stop after it: the files come with the next download run
        assertEquals(String.valueOf(TaskStatus.COMPLETED.getId()), task().get("fstatus"));
        runJob("download");

        assertEquals(String.valueOf(TaskStatus.DOWNLOADED.getId()), task().get("fstatus"));
        String paid = ACC + "_" + DAY + "_8001_100.00_D.pdf";
        String received = ACC + "_" + DAY + "_8002_2500.50_C.pdf";
        List<Map<String, Object>> details = rows("SELECT ffile_name FROM t_receipt_detail ORDER BY ffile_name");
        assertEquals(List.of(paid, received), List.of(details.get(0).get("ffile_name"), details.get(1).get("ffile_name")));
        Path bak = Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate(BANK, ACC, DAY));
        assertArrayEquals(PDF_1, Files.readAllBytes(bak.resolve(paid)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bak.resolve(received)));

        IFileInfo info = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo(BANK, paid);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("8001", info.getReceiptNo());
        assertEquals("100.00", info.getAmount());
        assertEquals("D", info.getCdFlag());
    }

    /** A certificate file uploaded to the bank login (stored unversioned: the Base64 of its bytes). */
    private static void certificate(String configId, String content) {
        sql("INSERT INTO t_aqap_bd_cert (fid, fbank_config_id, fbank_config_value_tag, fbank_login_id, fbank_version_id, ftype, fcustom_id)"
                        + " VALUES (?, ?, ?, ?, ?, 'BANKLOGIN_CER', ?)", ID.genLongId(), configId,
                Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)), LOGIN, BANK, HostTestSupport.tenant());
    }

    private static Map<String, Object> task() {
        return row("SELECT t.* FROM t_receipt_download_task t JOIN t_aqap_bank_acnt a ON a.fid = t.facc_no WHERE a.fnumber = ?", ACC);
    }
}
