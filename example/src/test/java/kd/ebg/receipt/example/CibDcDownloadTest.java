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

import kd.ebg.receipt.business.receipt.ReceiptMethod;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.entity.EBHeader;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequestBody;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponse;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.cib.CibDcFrontEnd;
import stubs.banks.common.ReceiptFolder;

/**
 * D09 CIB_DC against its stand-in: the download task (ELECTRONICRECEIPTTRNRQ batch, ASYNRECEIPTINFOTRNRQ list, the
 * zip through the netbank.firm file channel) and, A3, the bank's own receipt query (SCUSTSTMTTRNRQ) through
 * ReceiptMethod, the step behind the licence check.
 */
class CibDcDownloadTest {

    private static final String BANK = "CIB_DC";
    private static final String LOGIN = "CIB_LOGIN_1";
    private static final String CID = "1100343164";
    private static final String ACC = "117010100100000177";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 cib receipt 7001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 cib receipt 7002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    @TempDir
    static Path receivePath;
    private static CibDcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "7001_100.00_D_6222999900001111_ACME.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "7002_2500.50_C_6222999900002222.pdf", PDF_2);
        bank = CibDcFrontEnd.start(0, 0, bankFolder, CID);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
        bankLogin(BANK, LOGIN, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "CID", CID,
                "OpNo", "op01", "pwd", "secret", "receiptDownloadPort", String.valueOf(bank.getFilePort()),
                "fileReceivePath", receivePath.toString()));
        account(LOGIN, ACC);
    }

    @Test
    void downloadGetsTheDaysZipThroughTheFileChannel() throws IOException {
        runJob("create");
        runJob("download");
        // the list step asks to stop after it: the files come with the next download run
        assertEquals(String.valueOf(TaskStatus.COMPLETED.getId()), task().get("fstatus"));
        runJob("download");

        Map<String, Object> task = task();
        assertEquals(String.valueOf(TaskStatus.DOWNLOADED.getId()), task.get("fstatus"));
        assertEquals(2, task.get("freceipt_num"));
        String name1 = DAY + "_" + ACC + "_" + DAY + "7001.pdf";
        String name2 = DAY + "_" + ACC + "_" + DAY + "7002.pdf";
        List<Map<String, Object>> details = rows("SELECT ffile_name FROM t_receipt_detail ORDER BY ffile_name");
        assertEquals(List.of(name1, name2), List.of(details.get(0).get("ffile_name"), details.get(1).get("ffile_name")));
        assertArrayEquals(PDF_1, Files.readAllBytes(Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate(BANK, ACC, DAY), name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate(BANK, ACC, DAY), name2)));

        IFileInfo info = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo(BANK, name1);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals(DAY + "7001", info.getReceiptNo());
    }

    @Test
    void receiptMethodAsksTheBankWhenTheLoginQueriesByMessage() {
        HostTestSupport.bankLoginConfig(BANK, LOGIN, "RECEIPT_FORMAT", "XML");
        HostTestSupport.bankLoginConfig(BANK, LOGIN, "isNSyncDownloadReceipt", "off");
        EBContext ctx = EBContext.builder().customID(HostTestSupport.tenant()).bankLoginID(LOGIN).bankVersionID(BANK).build();
        EBContext.setContext(ctx);
        QueryReceiptResponse response;
        try {
            EBHeader header = new EBHeader();
            header.setAccNo(ACC);
            header.setCustomId(HostTestSupport.tenant());
            header.setBizType("receipt");
            QueryReceiptRequestBody body = new QueryReceiptRequestBody();
            body.setStartDate(DAY);
            body.setEndDate(DAY);
            QueryReceiptRequest request = new QueryReceiptRequest();
            request.setHeader(header);
            request.setBody(body);
            response = new ReceiptMethod().executeClientRequest(request, ctx);
        } finally {
            EBContext.destroy();
        }

        assertEquals(1, response.getBody().getCompleteFlag());
        @SuppressWarnings("unchecked")
        List<ReceiptInfo> receipts = response.getBody().getReceiptInfos();
        assertEquals(2, receipts.size());
        ReceiptInfo paid = receipts.get(0);
        assertEquals(ACC, paid.getAccNo());
        assertEquals("6222999900001111", paid.getOppAccNo());
        assertEquals("ACME", paid.getOppAccName());
        assertEquals("100.00", paid.getDebitAmount());
        assertEquals("0", paid.getCreditAmount());
        assertEquals("7001", paid.getTranSerialNo());
        assertEquals(DAY, paid.getTransDate());
        assertEquals("2500.50", receipts.get(1).getCreditAmount());
        assertEquals("7002", receipts.get(1).getTranSerialNo());
    }

    private static Map<String, Object> task() {
        return row("SELECT t.* FROM t_receipt_download_task t JOIN t_aqap_bank_acnt a ON a.fid = t.facc_no WHERE a.fnumber = ?", ACC);
    }
}
