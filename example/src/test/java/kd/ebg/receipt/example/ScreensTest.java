/*
 * Drives each admin list and form plug-in through FormHost, which opens a plug-in with custom
 * params, fires scripted events and records rows, messages, shown forms, invoked operations and
 * field visibility. Before each test the database is fresh, with one bank login and two accounts,
 * and each test seeds only the rows its screen reads. Seeding uses INSERT ... SELECT from the
 * account or bank row, so ids, login, group and tenant agree. Events are written as kind:argument,
 * for example set:field=value, select:row indexes, op:operation, click:control, close:action and
 * link:field:row. Assertions read back what the view recorded or the table rows an operation
 * changed.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.account;
import static kd.ebg.receipt.example.HostTestSupport.bankLogin;
import static kd.ebg.receipt.example.HostTestSupport.row;
import static kd.ebg.receipt.example.HostTestSupport.rows;
import static kd.ebg.receipt.example.HostTestSupport.sql;
import static kd.ebg.receipt.example.HostTestSupport.tenant;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingView;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.list.ListShowParameter;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.formplugin.plugin.index.ReceiptNumStatisticsPlugin;
import kd.ebg.receipt.formplugin.plugin.match.MatchRuleBillPlugin;
import kd.ebg.receipt.formplugin.plugin.paramsconfig.ReceiptBusinessConfigFormPlugin;
import kd.ebg.receipt.formplugin.plugin.reconciliation.ReconciliationDownloadTaskListPlugin;
import kd.ebg.receipt.formplugin.plugin.reconciliation.ReconciliationResultListPlugin;
import kd.ebg.receipt.formplugin.plugin.statistics.ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin;
import kd.ebg.receipt.formplugin.plugin.statistics.ReceiptStatisticsByDatePlugin;
import kd.ebg.receipt.formplugin.plugin.task.ReceiptDetailListPlugin;
import kd.ebg.receipt.formplugin.plugin.task.ReceiptDownloadTaskListPlugin;
import kd.ebg.receipt.formplugin.plugin.task.ReceiptInfoListPlugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The admin screens, each opened and driven through the example's FormHost (the {@code form} command)
 * on a fresh database seeded with what the screen lists.
 */
class ScreensTest {

    private static final String BANK = "GHB_DC";
    private static final String LOGIN = "GHB_LOGIN_1";
    private static final String ACC = "6222000100010001";
    private static final String ACC_2 = "6222000100010002";
    /**
     * Relative to the clock, so seeded dates fall within the screens' default recent ranges on any
     * day.
     */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);

    @BeforeAll
    static void startProgram() {
        HostTestSupport.boot();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
        bankLogin(BANK, LOGIN, Map.of());
        account(LOGIN, ACC);
        account(LOGIN, ACC_2);
    }

    @Test
    void downloadTasksAreListedUnderTheOpenersFilterAndReset() throws Exception {
        // The arguments are id, account, date, status, upload flag, defect type, and then the
        // receipt, detail, matched and uploaded counts.
        downloadTask(1001, ACC, YESTERDAY, "11", "1", " ", 0, 2, 0, 0);
        downloadTask(1002, ACC, YESTERDAY, "10", "4", " ", 2, 2, 1, 0);
        downloadTask(1003, ACC_2, YESTERDAY, "4", "1", " ", 0, 0, 0, 0);
        receiptDetail(2001, 1002, "88001", "2", "3");

        // opened as "unfinished tasks": every status but failed and finished
        FormHost host = FormHost.open(ReceiptDownloadTaskListPlugin.class, Map.of("status", "-1"));
        // Of the three tasks, only 1003 (status "4") passes the opening filter; 1001 and 1002 are
        // hidden.
        assertEquals(List.of(1003L), ids(host.rows()));

        // Clearing the status and searching shows all three rows, which rowOf needs, since it
        // finds only rows on the shown page.
        host.fire("set:status=", "search");
        host.fire("select:" + rowOf(host, 1001), "op:reset_task");
        // Task 1001 (status "11") goes back to status 1 with its redo count cleared from the
        // seeded 3.
        assertEquals(Map.of("fstatus", "1", "fredo", "0"), row("SELECT fstatus, fredo FROM t_receipt_download_task WHERE fid = 1001"));

        host.fire("select:" + rowOf(host, 1002), "op:reset_upload_fail_task");
        // Detail 2001 goes from upload flag "3" to "0", and its task 1002 from "4" to "1".
        assertEquals("0", row("SELECT fupload_flag FROM t_receipt_detail WHERE fid = 2001").get("fupload_flag"));
        assertEquals("1", row("SELECT fupload_flag FROM t_receipt_download_task WHERE fid = 1002").get("fupload_flag"));

        host.fire("select:" + rowOf(host, 1003), "op:reset_task");
        // Task 1003 (status "4") is refused with a message, and its status stays unchanged.
        assertEquals("只有失败或完成的任务可以重置！", lastMessage(host));
        assertEquals("4", row("SELECT fstatus FROM t_receipt_download_task WHERE fid = 1003").get("fstatus"));

        // Opens the manual create form, and closing it with create_success makes the list refresh.
        host.fire("op:create_task_by_handle", "close:create_success");
        assertEquals("receipt_task_create", lastShown(host).getFormId());
        assertEquals("refresh", last(host.view().getInvokedOperations()));
    }

    @Test
    void detailsOfATaskAndTheirReceiptNumberEdit() throws Exception {
        downloadTask(1001, ACC, YESTERDAY, "10", "3", " ", 2, 2, 1, 1);
        downloadTask(1002, ACC, YESTERDAY, "10", "3", " ", 1, 1, 1, 1);
        receiptDetail(2001, 1001, "88001", "2", "2");
        receiptDetail(2002, 1001, "88002", "0", "3");
        receiptDetail(2003, 1002, "88003", "1", "2");

        // the task list opens the details of the selected task
        FormHost tasks = FormHost.open(ReceiptDownloadTaskListPlugin.class, Map.of());
        tasks.fire("select:" + rowOf(tasks, 1001), "op:view_receipt_detail");
        // The details are opened with the show parameter that the task list recorded, so they are
        // filtered to task 1001 and detail 2003 of task 1002 is not shown.
        FormHost details = FormHost.open(ReceiptDetailListPlugin.class, lastShown(tasks));
        assertEquals(List.of(2001L, 2002L), ids(details.rows()));

        details.fire("select:" + rowOf(details, 2001), "op:edit_receipt_no");
        FormShowParameter edit = lastShown(details);
        assertEquals("receipt_match_update", edit.getFormId());
        // The edit form receives the record id and the current receipt number.
        assertEquals(Map.of("recordId", 2001L, "old_receipt_no", "88001"), edit.getCustomParams());
        details.fire("close:success");
        assertEquals("refresh", last(details.view().getInvokedOperations()));

        details.fire("select:" + rowOf(details, 2002), "op:reupload");
        // Reupload clears the upload flag to "0" and the retry count from the seeded 2 to 0.
        assertEquals(Map.of("fupload_flag", "0", "fupload_redo", 0),
                row("SELECT fupload_flag, fupload_redo FROM t_receipt_detail WHERE fid = 2002"));
    }

    @Test
    void signInInfoShowsTheTasksStillToCreate() throws Exception {
        // The arguments are id, day, receipt-enabled accounts and tasks created. The expected
        // need_create_num values fit accounts minus tasks: 3 - 1 = 2 and 1 - 1 = 0.
        receiptInfo(3001, YESTERDAY, 3, 1);
        receiptInfo(3002, YESTERDAY.minusDays(1), 1, 1);

        FormHost host = FormHost.open(ReceiptInfoListPlugin.class, Map.of());
        assertEquals(2, host.rows().get(rowOf(host, 3001)).getInt("need_create_num"));
        assertEquals(0, host.rows().get(rowOf(host, 3002)).getInt("need_create_num"));

        host.fire("select:" + rowOf(host, 3001), "op:modify");
        assertEquals("receipt_task_need_create", lastShown(host).getFormId());
        // The create form is scoped to the bank version and the row's day.
        assertEquals(Map.of("bank_version_id", BANK, "trans_date", YESTERDAY.toString()), lastShown(host).getCustomParams());

        host.fire("select:" + rowOf(host, 3002), "op:modify");
        // A day with nothing left to create shows a message instead of a form.
        assertEquals("当前日期不存在待建任务", lastMessage(host));
    }

    @Test
    void defectCountsOfAMonthByAccount() throws Exception {
        // a month that is not the current one, so its whole length counts
        LocalDate month = LocalDate.now().minusMonths(11).withDayOfMonth(1);
        // Expected counts: ACC has 2 (the days of 1001 and 1002). ACC_2 has 1 from its rows 1003
        // to 1005 in the month, and 1006 falls in the next month and must not count.
        downloadTask(1001, ACC, month.plusDays(2), "11", "1", "1", 0, 1, 0, 0);
        downloadTask(1002, ACC, month.plusDays(5), "6", "1", "2", 0, 1, 0, 0);
        downloadTask(1003, ACC_2, month.plusDays(9), "11", "1", "1", 0, 1, 0, 0);
        downloadTask(1004, ACC_2, month.plusDays(9), "11", "1", " ", 0, 1, 0, 0);
        downloadTask(1005, ACC_2, month.plusDays(10), "10", "3", "1", 0, 1, 0, 0);
        downloadTask(1006, ACC_2, month.plusMonths(1), "11", "1", "1", 0, 1, 0, 0);

        FormHost host = FormHost.open(ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin.class, Map.of());
        // The month is sent zero-padded, for example "03".
        host.fire("set:defect_year=" + month.getYear(), String.format("set:defect_month=%02d", month.getMonthValue()), "search");
        assertEquals(List.of(ACC + "=2", ACC_2 + "=1"), host.rows().stream()
                .map(r -> r.getString("accno") + "=" + r.getString("defect_day")).collect(Collectors.toList()));
        assertEquals(BANK, host.rows().get(0).getString("bank_name"));

        // Following the defect_day link of row 0 (ACC) opens the defect list filtered to that
        // account's internal id and the month's first to last day.
        host.fire("link:defect_day:0");
        FormShowParameter defects = lastShown(host);
        assertEquals("receipt_task_defect", ((ListShowParameter) defects).getBillFormId());
        assertEquals(accountId(ACC), defects.getCustomParam("accNoId"));
        assertEquals(month.toString(), defects.getCustomParam("startTimeStr"));
        // The last day is the first of the next month minus one day, so a 30-day month ends on its
        // 30th.
        assertEquals(month.plusMonths(1).minusDays(1).toString(), defects.getCustomParam("endTimeStr"));
    }

    @Test
    void totalsByDate() throws Exception {
        // Yesterday sums 1001 and 1002 as 2+2 receipts, 4+4 details, 1+1 matched and 2+0 uploaded,
        // giving 4/8/2/2, and both percentages come out at 50.00%. Task 1004, 30 days back, falls
        // outside the searched week.
        downloadTask(1001, ACC, YESTERDAY, "10", "3", " ", 2, 4, 1, 2);
        downloadTask(1002, ACC_2, YESTERDAY, "10", "3", " ", 2, 4, 1, 0);
        downloadTask(1003, ACC, YESTERDAY.minusDays(2), "10", "3", " ", 3, 3, 3, 3);
        downloadTask(1004, ACC, YESTERDAY.minusDays(30), "10", "3", " ", 9, 9, 9, 9);

        FormHost host = FormHost.open(ReceiptStatisticsByDatePlugin.class, Map.of());
        // The range is "from,to" in ISO form, covering seven days including both ends.
        host.fire("set:trans_date=" + YESTERDAY.minusDays(6) + "," + YESTERDAY, "search");
        List<String> totals = new ArrayList<>();
        for (DynamicObject day : host.rows()) {
            totals.add(day.getDate("trans_date").toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate() + " "
                    + day.getInt("receipt_num") + "/" + day.getInt("detail_num") + "/" + day.getInt("match_num") + "/"
                    + day.getInt("upload_num") + " " + day.getString("complete_pc") + " " + day.getString("upload_pc"));
        }
        // Days with no task get no row, and rows run newest first.
        assertEquals(List.of(YESTERDAY + " 4/8/2/2 50.00% 50.00%", YESTERDAY.minusDays(2) + " 3/3/3/3 100.00% 100.00%"), totals);
        assertEquals(BANK, host.rows().get(0).getString("bank_version_name"));
    }

    @Test
    void statementTasksAreResetAndShowTheirResults() throws Exception {
        // The arguments are id, status and upload flag; the day is always yesterday, on ACC.
        statementTask(4001, "11", "4");
        statementTask(4002, "2", "1");

        FormHost host = FormHost.open(ReconciliationDownloadTaskListPlugin.class, Map.of());
        assertEquals(List.of(4001L, 4002L), ids(host.rows()));

        host.fire("select:" + rowOf(host, 4001), "op:reset_task");
        // The reset sets status 1, clears redo from the seeded 2 to 0 and sets the upload flag to
        // 1.
        assertEquals(Map.of("fstatus", "1", "fredo", "0", "fupload_flag", "1"),
                row("SELECT fstatus, fredo, fupload_flag FROM t_reconcilia_download_task WHERE fid = 4001"));

        host.fire("select:" + rowOf(host, 4002), "op:view_detail");
        // Viewing results is refused at status "2" and allowed once the task is moved to "10".
        assertEquals("当前状态不支持对账单下载结果查看！", lastMessage(host));
        sql("UPDATE t_reconcilia_download_task SET fstatus = '10' WHERE fid = 4001");
        host.fire("select:" + rowOf(host, 4001), "op:view_detail");
        assertEquals("reconciliation_detail", ((ListShowParameter) lastShown(host)).getBillFormId());
        assertEquals(4001L, lastShown(host).getCustomParam("taskId"));
    }

    @Test
    void statementRowsOfATaskAreUploadedAgain() throws Exception {
        statementTask(4001, "10", "4");
        statementDetail(5001, 4001, "3");
        statementDetail(5002, 4001, "2");
        statementTask(4002, "10", "4");
        statementDetail(5003, 4002, "3");

        FormHost tasks = FormHost.open(ReconciliationDownloadTaskListPlugin.class, Map.of());
        tasks.fire("select:" + rowOf(tasks, 4001), "op:view_detail");
        FormHost statements = FormHost.open(ReconciliationResultListPlugin.class, lastShown(tasks));
        // 5003 belongs to task 4002 and is not listed.
        assertEquals(List.of(5001L, 5002L), ids(statements.rows()));

        statements.fire("select:" + rowOf(statements, 5001) + "," + rowOf(statements, 5002), "op:reupload");
        // Ordered by fid: 5001 (flag "3") is reset to "0", while 5002 (flag "2") and 5003 (other
        // task) keep their flags.
        assertEquals(List.of("0", "2", "3"), rows("SELECT fupload_flag FROM t_reconciliation_detail ORDER BY fid").stream()
                .map(r -> r.get("fupload_flag")).collect(Collectors.toList()));
        assertEquals("refresh", last(statements.view().getInvokedOperations()));
    }

    @Test
    void businessParametersAreSavedAndTheConnectionTested() throws Exception {
        // A local server checks the credentials that the connection test sends.
        HttpServer openPlatform = openPlatform("app1", "s3cret", "admin");
        try {
            FormHost host = FormHost.open(ReceiptBusinessConfigFormPlugin.class, Map.of());
            // one field per receipt config item, with its default; open-platform fields hidden while it is not used
            assertEquals("1", host.model().getValue("create_task_period"));
            assertEquals("mobile", host.model().getValue("receiptAlert"));
            assertEquals(Boolean.FALSE, host.view().getVisibility().get("cosmic_app_id"));

            host.fire("set:create_task_period=91", "click:bar_save_true");
            // 91 is above the allowed 1 to 90, so the save is refused and no property row is
            // written.
            assertEquals("自动创建回单任务天数必须填写大于0并且小于等于90的正整数", lastMessage(host));
            assertTrue(rows("SELECT fid FROM t_aqap_object_properties").isEmpty());

            // Once isUseOpenApi is set to false, the open-platform fields become visible and their
            // values are saved.
            host.fire("set:create_task_period=7", "set:isUseOpenApi=false", "set:receiptMobile=13800138000",
                    "set:cosmic_api_url=http://127.0.0.1:" + openPlatform.getAddress().getPort() + "/ierp/",
                    "set:cosmic_app_id=app1", "set:cosmic_app_securet=s3cret", "set:cosmic_user_name=admin",
                    "click:bar_save_true");
            assertEquals("保存成功", lastMessage(host));
            assertEquals(Boolean.TRUE, host.view().getVisibility().get("cosmic_app_id"));
            assertEquals(Map.of("create_task_period", "7", "receiptMobile", "13800138000", "cosmic_app_securet", "s3cret"),
                    savedParameters("create_task_period", "receiptMobile", "cosmic_app_securet"));
            // saving again replaces this tenant's rows only
            sql("INSERT INTO t_aqap_object_properties SELECT fid + 100000, fattr_key, '13900139000', fobject_id, fobject_name, 'other'"
                    + " FROM t_aqap_object_properties WHERE fattr_key = 'receiptMobile'");
            host.fire("click:bar_save_true");
            assertEquals(List.of(Map.of("fattr_value", "13900139000")),
                    rows("SELECT fattr_value FROM t_aqap_object_properties WHERE fcustom_id = 'other'"));

            // opened again: the saved values, the secret masked; the test sends the real one
            FormHost again = FormHost.open(ReceiptBusinessConfigFormPlugin.class, Map.of());
            assertEquals("7", again.model().getValue("create_task_period"));
            // The secret is shown masked on reopen. The connection test still succeeds, and the
            // server grants that only for the real secret, so the screen must send the saved
            // value.
            assertEquals("******", again.model().getValue("cosmic_app_securet"));
            again.fire("click:baritemap");
            assertEquals("测试连接成功！", lastMessage(again));
        } finally {
            // Stops at once, without waiting for exchanges to finish.
            openPlatform.stop(0);
            // the screen leaves its business context on the thread; the host's request would end here
            EBContext.destroy();
        }
    }

    @Test
    void matchRuleOfABankIsEditedSavedAndReset() throws Exception {
        FormHost host = FormHost.open(MatchRuleBillPlugin.class, Map.of());
        host.fire("set:bank_list=" + BANK);
        // Without a saved rule, a bank shows six default entries, and their fields joined by "-"
        // form the rule string.
        assertEquals(6, host.model().getEntryRowCount("match_tree_entity"));
        assertEquals("accNo-oppAccNo-transDate-Amount-cdFlag-serialNo", host.model().getValue("receipt_rule"));

        // Adds a seventh entry (index 6) with a custom field mapping. Saving appends "-postscript"
        // to the rule and stores it under fnumber "define".
        host.fire("op:newentry", "set:define_param[6]=postscript", "set:receipt_param[6]=remark",
                "set:detail_param[6]=explanation", "op:savematchrule");
        assertEquals("保存成功", lastMessage(host));
        // The column is cast so that the value compares as a String.
        assertEquals(Map.of("fnumber", "define", "fmatch_rule", "accNo-oppAccNo-transDate-Amount-cdFlag-serialNo-postscript"),
                row("SELECT fnumber, CAST(fmatch_rule AS VARCHAR) AS fmatch_rule FROM t_receipt_bd_match_rule WHERE fbank_version = ?", BANK));

        // read back on a new page
        FormHost again = FormHost.open(MatchRuleBillPlugin.class, Map.of());
        again.fire("set:bank_list=" + BANK);
        DynamicObject custom = again.model().getEntryRowEntity("match_tree_entity", 6);
        assertEquals("postscript/remark/explanation", custom.getString("define_param") + "/"
                + custom.getString("receipt_param") + "/" + custom.getString("detail_param"));

        // Reset deletes both the rule and its parameters, and the page falls back to the six
        // default entries.
        again.fire("op:remove");
        assertEquals("重置成功", lastMessage(again));
        assertTrue(rows("SELECT fid FROM t_receipt_bd_match_rule").isEmpty());
        assertTrue(rows("SELECT fid FROM t_receipt_bd_match_param").isEmpty());
        assertEquals(6, again.model().getEntryRowCount("match_tree_entity"));

        // reset to the shared common rule, then saved: the bank's own rule again, the common rule unchanged
        String common = "accNo-oppAccNo-transDate-Amount-cdFlag-serialNo";
        // A shared rule, with a blank bank version, is inserted so the next steps can check that
        // it is left alone.
        sql("INSERT INTO t_receipt_bd_match_rule (fid, fnumber, fname, fmatch_rule, fbank_version, fstatus) VALUES (9001, 'common', 'common', ?, ' ', 'C')", common);
        // Save, reset, then save with "memo" instead. The common row must keep its text, and the
        // bank's define rule must become the common rule plus "-memo".
        again.fire("op:newentry", "set:define_param[6]=postscript", "set:receipt_param[6]=remark",
                "set:detail_param[6]=explanation", "op:savematchrule", "op:remove", "op:newentry", "set:define_param[6]=memo",
                "set:receipt_param[6]=remark", "set:detail_param[6]=explanation", "op:savematchrule");
        assertEquals(common, row("SELECT CAST(fmatch_rule AS VARCHAR) AS fmatch_rule FROM t_receipt_bd_match_rule WHERE fid = 9001").get("fmatch_rule"));
        assertEquals(common + "-memo", row("SELECT CAST(fmatch_rule AS VARCHAR) AS fmatch_rule FROM t_receipt_bd_match_rule"
                + " WHERE fnumber = 'define' AND fbank_version = ?", BANK).get("fmatch_rule"));
    }

    @Test
    void chartOfTheLastSevenDays() throws Exception {
        downloadTask(1001, ACC, YESTERDAY, "10", "3", " ", 2, 3, 1, 1);
        downloadTask(1002, ACC_2, YESTERDAY, "10", "3", " ", 1, 1, 1, 1);
        downloadTask(1003, ACC, YESTERDAY.minusDays(3), "10", "3", " ", 5, 5, 4, 0);
        downloadTask(1004, ACC, YESTERDAY.minusDays(7), "10", "3", " ", 9, 9, 9, 9);

        FormHost host = FormHost.open(ReceiptNumStatisticsPlugin.class, Map.of());
        // The chart is read from the view's controls after open, since the plug-in fills it on
        // load.
        HistogramChart chart = host.view().getControl("histogramchartap");
        List<String> days = new ArrayList<>();
        // Categories run oldest first: yesterday minus six days up to yesterday.
        for (int i = 6; i >= 0; i--) {
            days.add(YESTERDAY.minusDays(i).toString());
        }
        assertEquals(days, chart.getXAxes().get(0).getCategorys());
        // Slot 3 is yesterday minus three (1003: 5 receipts). Slot 6 is yesterday: 1001 and 1002
        // give 2+1=3 receipts, 3+1=4 details, 1+1=2 matched and 1+1=2 uploaded. 1004, at minus
        // seven, is outside the range.
        assertArrayEquals(new Number[]{0, 0, 0, 5, 0, 0, 3}, series(chart, "回单数"));
        assertArrayEquals(new Number[]{0, 0, 0, 5, 0, 0, 4}, series(chart, "明细数"));
        assertArrayEquals(new Number[]{0, 0, 0, 4, 0, 0, 2}, series(chart, "匹配数"));
        assertArrayEquals(new Number[]{0, 0, 0, 0, 0, 0, 2}, series(chart, "上传数"));

        // An end date three days after yesterday stretches the span beyond 7 days, and the screen
        // refuses it.
        host.fire("set:enddate=" + YESTERDAY.plusDays(3));
        assertEquals("时间跨度不允许超过7天！", lastMessage(host));
    }

    // ---- seeding

    /** A receipt download task of the tenant for the account (its bank login and bank version) and date. */
    private static void downloadTask(long id, String accNo, LocalDate date, String status, String uploadFlag, String defectType,
                                     int receipts, int details, int matched, int uploaded) {
        // Every seeded task gets the same error message, a redo count of 3 and a detail flag of
        // "1". Account fields come from the seeded account row, and an unknown account inserts
        // nothing.
        sql("INSERT INTO t_receipt_download_task (fid, fbank_login, facc_no, fbank_version, ftrans_date, fstatus, fexp_msg, fredo,"
                        + " freceipt_num, fdetail_num, fmatch_num, fupload_num, fcustom_id, fupload_flag, fdetail_flag, fdefect_type)"
                        + " SELECT ?, a.fbank_login, a.fid, a.fgroup, ?, ?, 'bank refused', '3', ?, ?, ?, ?, ?, ?, '1', ?"
                        + " FROM t_aqap_bank_acnt a WHERE a.fnumber = ?",
                id, java.sql.Date.valueOf(date), status, receipts, details, matched, uploaded, tenant(), uploadFlag, defectType, accNo);
    }

    /** A downloaded receipt of a task (of account ACC). */
    private static void receiptDetail(long id, long taskId, String receiptNo, String matchFlag, String uploadFlag) {
        // Always placed on account ACC and day YESTERDAY, with an upload retry count of 2. frefid
        // holds the task id as a string.
        sql("INSERT INTO t_receipt_detail (fid, fbank_version, fbank_login, facc_no, ffile_name, fcustom_id, fdetail_no, fmatch_flag,"
                        + " frefid, fupload_flag, fupload_redo, fupload_exp_msg, ftrans_date, fstatus)"
                        + " SELECT ?, a.fgroup, a.fbank_login, a.fid, ?, ?, ?, ?, ?, ?, 2, 'timeout', ?, '1'"
                        + " FROM t_aqap_bank_acnt a WHERE a.fnumber = ?",
                id, receiptNo + ".pdf", tenant(), receiptNo, matchFlag, String.valueOf(taskId), uploadFlag,
                java.sql.Date.valueOf(YESTERDAY), ACC);
    }

    private static void receiptInfo(long id, LocalDate date, int receiptAccounts, int tasks) {
        // Joins the bank row by number, so fbank_version holds the bank's fid.
        sql("INSERT INTO t_receipt_info (fid, fbank_version, freceipt_acnt_num, ftrans_date, ftask_num, ffile_num, fcustom_id)"
                        + " SELECT ?, fid, ?, ?, ?, 0, ? FROM t_aqap_bank WHERE fnumber = ?",
                id, receiptAccounts, java.sql.Date.valueOf(date), tasks, tenant(), BANK);
    }

    private static void statementTask(long id, String status, String uploadFlag) {
        // Placed on ACC for yesterday, with a statement count of 1, an upload count of 0 and a
        // redo count of 2.
        sql("INSERT INTO t_reconcilia_download_task (fid, fbank_login, facc_no, fbank_version, ftrans_date, fstatus, fexp_msg, fredo,"
                        + " fcustom_id, fupload_flag, freconcilia_num, fupload_num)"
                        + " SELECT ?, a.fbank_login, a.fid, a.fgroup, ?, ?, 'no statement', '2', ?, ?, 1, 0"
                        + " FROM t_aqap_bank_acnt a WHERE a.fnumber = ?",
                id, java.sql.Date.valueOf(YESTERDAY), status, tenant(), uploadFlag, ACC);
    }

    private static void statementDetail(long id, long taskId, String uploadFlag) {
        // Each statement row has an upload retry count of 1 and links to its task through frefid.
        sql("INSERT INTO t_reconciliation_detail (fid, fbank_version, fbank_login, facc_no, ffile_name, fcustom_id, frefid,"
                        + " fupload_flag, fupload_redo, fupload_exp_msg, ftrans_date, freconciliation_no, fyear_month)"
                        + " SELECT ?, a.fgroup, a.fbank_login, a.fid, 'statement.pdf', ?, ?, ?, 1, 'timeout', ?, 'RC1', '202401'"
                        + " FROM t_aqap_bank_acnt a WHERE a.fnumber = ?",
                id, tenant(), String.valueOf(taskId), uploadFlag, java.sql.Date.valueOf(YESTERDAY), ACC);
    }

    /**
     * The open platform's two token services, answering only the app id, secret and user given (the secret the screen
     * sends must be the saved one, not its mask).
     */
    private static HttpServer openPlatform(String appId, String secret, String user) throws IOException {
        // Binds loopback on a free port; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ierp/api/getAppToken.do", exchange -> {
            JSONObject request = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The secret is read from the field "appSecuret", under that spelling.
            boolean known = appId.equals(request.getString("appId")) && secret.equals(request.getString("appSecuret"));
            answer(exchange, known ? "{\"data\":{\"app_token\":\"token-1\"}}" : "{\"errorCode\":\"bad app\"}");
        });
        server.createContext("/ierp/api/login.do", exchange -> {
            JSONObject request = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Login accepts only the token that the first service issued, so the two calls must
            // run in order.
            boolean known = user.equals(request.getString("user")) && "token-1".equals(request.getString("apptoken"));
            answer(exchange, known ? "{\"data\":{\"access_token\":\"access-1\"}}" : "{\"errorCode\":\"bad user\"}");
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Sends the exact body length, and closing the body stream ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- reading

    private static List<Long> ids(DynamicObjectCollection rows) {
        // Sorted, so the assertions ignore the order the screen lists rows in.
        return rows.stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    /** The index on the shown page of the row with that id. */
    private static int rowOf(FormHost host, long id) {
        DynamicObjectCollection rows = host.rows();
        for (int i = 0; i < rows.size(); i++) {
            // Searches only the rows on the shown page, which is why tests search broadly before
            // selecting.
            if (rows.get(i).getLong("id") == id) {
                return i;
            }
        }
        throw new AssertionError("row " + id + " not shown");
    }

    private static String lastMessage(FormHost host) {
        List<RecordingView.Message> messages = host.view().getMessages();
        // Returns null when there are no messages, so an assertion fails on a value mismatch
        // instead of an index error.
        return messages.isEmpty() ? null : last(messages).getText();
    }

    private static FormShowParameter lastShown(FormHost host) {
        return last(host.view().getShownForms());
    }

    private static <T> T last(List<T> list) {
        // An empty list throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    private static long accountId(String accNo) {
        // Goes through Number, so any numeric type the row map holds works.
        return ((Number) row("SELECT fid FROM t_aqap_bank_acnt WHERE fnumber = ?", accNo).get("fid")).longValue();
    }

    private static Map<String, Object> savedParameters(String... keys) {
        // Limited to this tenant's rows and the keys asked for, so rows of other tenants are left
        // out.
        return rows("SELECT fattr_key, fattr_value FROM t_aqap_object_properties WHERE fcustom_id = ?", tenant()).stream()
                .filter(r -> List.of(keys).contains(r.get("fattr_key")))
                .collect(Collectors.toMap(r -> (String) r.get("fattr_key"), r -> r.get("fattr_value")));
    }

    private static Number[] series(HistogramChart chart, String name) {
        // Matched by series name; a missing series fails the test with its name.
        for (BarSeries series : chart.getSeries()) {
            if (series.getName().equals(name)) {
                return series.getData();
            }
        }
        throw new AssertionError("no series " + name);
    }
}
