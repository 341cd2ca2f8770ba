package kd.ebg.receipt.business.receipt.impl.handler.reconciliation;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankReconciliationProperties;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Scheduled creation of statement download tasks (status CREATE, not uploaded) for the accounts
 * with statements of every bank login that supports them: one task per day for the N days before
 * today (N = the receipt task period), or, when the login gets monthly statements, one task for
 * the previous month. Banks whose statements are not per account get one task per login. Days or
 * months that already have a task are skipped. Runs inline, no tasks are submitted.
 */
public class ReconciliationCreateHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReconciliationCreateHandler.class);
    private BankAcntService bankAcntService;
    private ReconciliationDownloadTaskService reconciliationDownloadTaskService;

    public ReconciliationCreateHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        // Looks up the services and builds an EBContext with biz name "reconciliation", unlike the
        // receipt handlers. Always returns true.
        bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        reconciliationDownloadTaskService = SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("reconciliation").build());
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        String customId = RequestContext.get().getTenantId();
        ReceiptSystemProperties systemProperties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        // Clamped to at least 1, so a period of 0 or less still covers yesterday.
        int createTaskPeriod = Math.max(systemProperties.getCreateTaskPeriod(), 1);
        // Both repositories are looked up once for the whole walk.
        ReconciliationDownloadTaskRepository taskRepository = SpringContextUtil.getBean(ReconciliationDownloadTaskRepository.class);
        BankAcntRepository bankAcntRepository = SpringContextUtil.getBean(BankAcntRepository.class);
        boolean walked = forEachBankLogin(customId, "对账单创建任务调度", true, (bankVersionId, bankLoginId) -> {
            LocalDate startDate;
            LocalDate endDate;
            BankReconciliationProperties properties = EBConfigBuilder.getInstance().buildConfig(BankReconciliationProperties.class, bankLoginId);
            // Only the exact string "true" selects the monthly range. Null or any other value
            // takes the daily range.
            if (Objects.equals(properties.getIsMonthReconciliation(), "true")) {
                startDate = LocalDate.now().minusMonths(1).withDayOfMonth(1);
                // lengthOfMonth gives 28 to 31, so the range ends on the month's real last day,
                // leap years included.
                endDate = startDate.withDayOfMonth(startDate.lengthOfMonth());
            } else {
                // With a period of 3, the range runs from today minus 3 to today minus 1: three
                // days.
                startDate = LocalDate.now().minusDays(createTaskPeriod);
                endDate = LocalDate.now().minusDays(1);
            }
            List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReconciliation(bankVersionId, bankLoginId, true);
            int count = 0;
            for (BankAcnt bankAcnt : bankAcntList) {
                // Accounts without a data row for this tenant are skipped and create no tasks.
                DynamicObject acntObject = bankAcntRepository.findDataByAccNoAndCustomId(bankAcnt.getAccNo(), customId);
                if (acntObject == null) {
                    continue;
                }
                // Saved account by account: for banks whose statements are per login, the next
                // account of the login then finds the tasks just made.
                List<DynamicObject> newTaskList = new ArrayList<>(16);
                reconciliationDownloadTaskService.buildReceiptTaskDynamicObjects(newTaskList, bankVersionId, startDate, endDate, acntObject, customId);
                for (DynamicObject newTask : newTaskList) {
                    // Every new task is saved with redo "0".
                    newTask.set("redo", "0");
                }
                taskRepository.batchSave(newTaskList.toArray(new DynamicObject[0]));
                // Summed over all accounts of the login, and logged even when it is 0.
                count += newTaskList.size();
            }
            logger.info("对账单创建任务调度-该租户-{}-该银行-{}-银行登录-{}-{}至{}-新建任务数：{}", customId, bankVersionId, bankLoginId,
                    startDate, endDate, count);
        });
        if (walked) {
            logger.info("对账单创建任务处理完成-{}", customId);
        }
    }
}
