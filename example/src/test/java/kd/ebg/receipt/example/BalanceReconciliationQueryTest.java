/*
 * Seeds statement tasks and stored statement rows for two BOC_NET bank logins, then runs the
 * balance reconciliation query twice under one context: once for January with no reconciliation
 * number, once over January and February for a single number. The assertions show that only rows
 * of the context's bank login in the date range come back, that a row set to the failed status is
 * dropped, and that a reconciliation number narrows the answer to that statement. The context is
 * set before the calls and destroyed in finally, so it does not carry over to later tests.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.account;
import static kd.ebg.receipt.example.HostTestSupport.bankLogin;
import static kd.ebg.receipt.example.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.id.ID;
import kd.ebg.receipt.business.receipt.BalanceReconciliationQueryMethod;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.entity.EBHeader;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationRequestBody;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence: {@link BalanceReconciliationQueryMethod} answers from the statements stored for the bank
 * login of the account (BOC_NET fetches statements per bank login) in the period asked for.
 */
class BalanceReconciliationQueryTest {

    private static final String BANK = "BOC_NET";
    private static final String LOGIN = "BOC_STATEMENTS";
    private static final String OTHER_LOGIN = "BOC_OTHER";
    /**
     * Only LOGIN gets this account; the request header carries it, but neither the task nor the
     * statement inserts write an account column.
     */
    private static final String ACC = "104100000001";

    @BeforeAll
    static void boot() {
        HostTestSupport.boot();
    }

    @Test
    void queryReturnsTheStoredStatementsOfTheAccountAndPeriod() {
        HostTestSupport.freshDatabase();
        bankLogin(BANK, LOGIN, Map.of("isSupportReconciliation", "true"));
        bankLogin(BANK, OTHER_LOGIN, Map.of("isSupportReconciliation", "true"));
        account(LOGIN, ACC);
        // A task dated on the first of January falls inside the first request's range 20240101 to
        // 20240131, while the February task below falls only inside the second range.
        long january = task(LOGIN, LocalDate.of(2024, 1, 1));
        statement(january, LOGIN, "ST202401A", "202401");
        statement(january, LOGIN, "ST202401B", "202401");
        // a row the bank step marked as failed has no file and is not answered
        statement(january, LOGIN, "ST202401F", "202401");
        // statement() always writes FINISH, so the failed status is set afterwards; the row still
        // belongs to the January task, so only its status keeps it out of the answer.
        sql("UPDATE t_reconciliation_detail SET fstatus = ? WHERE freconciliation_no = ?", String.valueOf(TaskStatus.FAILED.getId()), "ST202401F");
        statement(task(LOGIN, LocalDate.of(2024, 2, 1)), LOGIN, "ST202402A", "202402");
        // Same month as LOGIN's January task but under OTHER_LOGIN; ST202401X missing from the
        // first result shows the query keeps to the context's bank login.
        statement(task(OTHER_LOGIN, LocalDate.of(2024, 1, 1)), OTHER_LOGIN, "ST202401X", "202401");
        // The same context object is made current and also passed to executeClientRequest, with
        // the tenant matching the one written into every seeded row.
        EBContext ctx = EBContext.builder().customID(HostTestSupport.tenant()).bankLoginID(LOGIN).bankVersionID(BANK).build();
        EBContext.setContext(ctx);
        try {
            List<ReconciliationDetail> january2024 = new BalanceReconciliationQueryMethod()
                    .executeClientRequest(request("20240101", "20240131", null), ctx).getBody().getDetails();
            // Sets are compared because the order of the returned rows is not fixed by the query.
            assertEquals(Set.of("ST202401A", "ST202401B"),
                    january2024.stream().map(ReconciliationDetail::getReconciliationNo).collect(Collectors.toSet()));
            assertEquals(Set.of("202401"), january2024.stream().map(ReconciliationDetail::getYearMonth).collect(Collectors.toSet()));
            // The expected names follow from statement(), which stores the reconciliation number
            // plus ".pdf".
            assertEquals(Set.of("ST202401A.pdf", "ST202401B.pdf"),
                    january2024.stream().map(ReconciliationDetail::getFileName).collect(Collectors.toSet()));

            // This range covers both LOGIN tasks, so without the number three rows (A, B and
            // 202402A) would match; the number leaves exactly one.
            List<ReconciliationDetail> one = new BalanceReconciliationQueryMethod()
                    .executeClientRequest(request("20240101", "20240229", "ST202402A"), ctx).getBody().getDetails();
            assertEquals(1, one.size());
            assertEquals("ST202402A", one.get(0).getReconciliationNo());
        } finally {
            EBContext.destroy();
        }
    }

    /**
     * Builds the client request with the tenant and ACC in the header; passing null as
     * reconciliationNo leaves the number filter off.
     */
    private static QueryBalanceReconciliationRequest request(String startDate, String endDate, String reconciliationNo) {
        EBHeader header = new EBHeader();
        header.setBizType("balanceReconciliationQuery");
        header.setCustomId(HostTestSupport.tenant());
        header.setAccNo(ACC);
        QueryBalanceReconciliationRequestBody body = new QueryBalanceReconciliationRequestBody();
        body.setStartDate(startDate);
        body.setEndDate(endDate);
        body.setReconciliationNo(reconciliationNo);
        QueryBalanceReconciliationRequest request = new QueryBalanceReconciliationRequest();
        request.setHeader(header);
        request.setBody(body);
        return request;
    }

    /** A finished monthly statement task of the bank login (no account: BOC_NET's statements are per login). */
    private static long task(String login, LocalDate month) {
        // INSERT ... SELECT takes fbank_login and fbank_version from the bank login row with that
        // number; if no login has it, no row is written but the id is still returned, and later
        // statements would point at a task that does not exist.
        long id = ID.genLongId();
        sql("INSERT INTO t_reconcilia_download_task (fid, fbank_login, fbank_version, ftrans_date, fstatus, fredo, fcustom_id)"
                        + " SELECT ?, l.fid, l.fgroup, ?, ?, '0', ? FROM t_aqap_bank_login l WHERE l.fnumber = ?",
                id, java.sql.Date.valueOf(month), String.valueOf(TaskStatus.FINISH.getId()), HostTestSupport.tenant(), login);
        return id;
    }

    /** A stored statement file of the task. */
    private static void statement(long task, String login, String reconciliationNo, String yearMonth) {
        // frefid holds the task id as text and ties the row to its task; the transaction date is
        // the first day of yearMonth, e.g. "202401" becomes 2024-01-01, and the protocol number is
        // fixed as 'C0001'.
        sql("INSERT INTO t_reconciliation_detail (fid, fbank_version, fbank_login, ffile_name, frefid, ftrans_date, fstatus, fcustom_id,"
                        + " freconciliation_no, fyear_month, fprotocol_no) SELECT ?, l.fgroup, l.fid, ?, ?, ?, ?, ?, ?, ?, 'C0001'"
                        + " FROM t_aqap_bank_login l WHERE l.fnumber = ?",
                ID.genLongId(), reconciliationNo + ".pdf", String.valueOf(task),
                java.sql.Date.valueOf(yearMonth.substring(0, 4) + "-" + yearMonth.substring(4) + "-01"),
                String.valueOf(TaskStatus.FINISH.getId()), HostTestSupport.tenant(), reconciliationNo, yearMonth, login);
    }
}
