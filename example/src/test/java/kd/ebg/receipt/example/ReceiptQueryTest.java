/*
 * Calls ReceiptMethod directly, with a request and context built here, on receipt rows inserted by
 * SQL. Two paths are covered: the default receipt query and the receiptAccount listing. Each test
 * gets a fresh database with one bank login and three accounts, one of them with fhas_receipt set
 * to '0', plus an EBContext on the thread that is cleared after each test. Tasks and details are
 * inserted with INSERT ... SELECT from t_aqap_bank_acnt, so they take the seeded account's
 * internal id, login and group.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.account;
import static kd.ebg.receipt.example.HostTestSupport.bankLogin;
import static kd.ebg.receipt.example.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.id.ID;
import kd.ebg.receipt.business.receipt.ReceiptMethod;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.entity.EBHeader;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequestBody;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponse;
import kd.ebg.receipt.common.framework.context.EBContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence: {@link ReceiptMethod} answers from the receipts stored for an account and date (the
 * bank's registered FileReceiptImpl), and lists the tenant's receipt-enabled accounts.
 */
class ReceiptQueryTest {

    private static final String BANK = "BOC_NET";
    private static final String LOGIN = "BOC_QUERY";
    private static final String ACC = "6222000000000001";
    private static final String OTHER = "6222000000000002";
    private static final String NO_RECEIPT = "6222000000000003";
    /**
     * Fixed day, which the request's start and end dates repeat in yyyyMMdd form.
     */
    private static final LocalDate DAY = LocalDate.of(2024, 3, 5);

    private EBContext ctx;

    @BeforeAll
    static void boot() {
        HostTestSupport.boot();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
        bankLogin(BANK, LOGIN, Map.of());
        account(LOGIN, ACC);
        account(LOGIN, OTHER);
        account(LOGIN, NO_RECEIPT);
        // Switches receipts off for one account, so the listing test can check that this account
        // is left out.
        sql("UPDATE t_aqap_bank_acnt SET fhas_receipt = '0' WHERE fnumber = ?", NO_RECEIPT);
        ctx = EBContext.builder().customID(HostTestSupport.tenant()).bankLoginID(LOGIN).bankVersionID(BANK).build();
        // Placed on the thread for code that reads the context there. clear destroys it, so it
        // does not reach another test on the same thread.
        EBContext.setContext(ctx);
    }

    @AfterEach
    void clear() {
        EBContext.destroy();
    }

    @Test
    void receiptQueryReturnsTheStoredReceiptsOfTheAccountAndDate() {
        long task = task(ACC, DAY);
        receipt(task, ACC, DAY, "R0001");
        receipt(task, ACC, DAY, "R0002");
        // The earlier day and the other account each get their own task and receipt; the query
        // must filter these out by account and date.
        receipt(task(ACC, DAY.minusDays(1)), ACC, DAY.minusDays(1), "R0000");
        receipt(task(OTHER, DAY), OTHER, DAY, "R0009");

        // A null subBizType takes the plain receipt query path, unlike "receiptAccount" below.
        QueryReceiptRequest request = request(ACC, null);
        QueryReceiptRequestBody body = new QueryReceiptRequestBody();
        body.setStartDate("20240305");
        body.setEndDate("20240305");
        request.setBody(body);
        QueryReceiptResponse response = new ReceiptMethod().executeClientRequest(request, ctx);

        @SuppressWarnings("unchecked")
        List<ReceiptInfo> receipts = response.getBody().getReceiptInfos();
        assertEquals(Set.of("R0001", "R0002"), receipts.stream().map(ReceiptInfo::getReceiptNo).collect(Collectors.toSet()));
        assertEquals(Set.of("R0001.pdf", "R0002.pdf"), receipts.stream().map(ReceiptInfo::getFileName).collect(Collectors.toSet()));
        assertEquals(Set.of(ACC), receipts.stream().map(ReceiptInfo::getAccNo).collect(Collectors.toSet()));
        // The only task for ACC on DAY is stored as downloaded, and the expected flag is 1.
        assertEquals(1, response.getBody().getCompleteFlag(), "the day's receipt files are downloaded");
    }

    @Test
    void receiptAccountListsTheReceiptEnabledAccounts() {
        QueryReceiptRequest request = request(ACC, "receiptAccount");
        // The listing request carries the bank version in its ext data, and the answer comes back
        // as JSON in the response's ext data.
        request.setExtData(BANK);

        QueryReceiptResponse response = new ReceiptMethod().executeClientRequest(request, ctx);

        JSONObject answer = JSON.parseObject(response.getExtData());
        assertEquals("success", answer.getString("status"));
        // Expects ACC and OTHER only; NO_RECEIPT is missing because of its fhas_receipt = '0'.
        assertEquals(Set.of(ACC, OTHER), answer.getJSONArray("data").stream()
                .map(acnt -> ((JSONObject) acnt).getString("accNo")).collect(Collectors.toSet()));
    }

    private static QueryReceiptRequest request(String accNo, String subBizType) {
        EBHeader header = new EBHeader();
        header.setBizType("receipt");
        header.setSubBizType(subBizType);
        header.setCustomId(HostTestSupport.tenant());
        header.setAccNo(accNo);
        QueryReceiptRequest request = new QueryReceiptRequest();
        request.setHeader(header);
        return request;
    }

    /** A downloaded receipt task of the account and date; returns its id. */
    private static long task(String accNo, LocalDate date) {
        // Returns this generated id, so callers can link receipt rows to the task.
        long id = ID.genLongId();
        // facc_no takes the account row's fid, not its number, and fbank_version takes its fgroup.
        // If accNo was not seeded, the SELECT yields no row and nothing is inserted, yet the id is
        // still returned.
        sql("INSERT INTO t_receipt_download_task (fid, fbank_login, facc_no, fbank_version, ftrans_date, fstatus, fredo, fcustom_id)"
                        + " SELECT ?, a.fbank_login, a.fid, a.fgroup, ?, ?, '0', ? FROM t_aqap_bank_acnt a WHERE a.fnumber = ?",
                id, java.sql.Date.valueOf(date), String.valueOf(TaskStatus.DOWNLOADED.getId()), HostTestSupport.tenant(), accNo);
        return id;
    }

    /** A stored receipt file of the task. */
    private static void receipt(long task, String accNo, LocalDate date, String receiptNo) {
        // frefid holds the task id as a string, which links the detail to its task. The file name
        // is the receipt number plus ".pdf", as the query test expects.
        sql("INSERT INTO t_receipt_detail (fid, fbank_version, fbank_login, facc_no, ffile_name, fdetail_no, frefid, ftrans_date, fstatus,"
                        + " fcustom_id) SELECT ?, a.fgroup, a.fbank_login, a.fid, ?, ?, ?, ?, ?, ? FROM t_aqap_bank_acnt a WHERE a.fnumber = ?",
                ID.genLongId(), receiptNo + ".pdf", receiptNo, String.valueOf(task), java.sql.Date.valueOf(date),
                String.valueOf(TaskStatus.DOWNLOADED.getId()), HostTestSupport.tenant(), accNo);
    }
}
