/*
 * Fans statement download work out to thread pools. preJob looks up the account and statement task
 * services and binds a tenant-level EBContext. subProcess then walks each bank login and loads
 * that login's accounts flagged for statements. Each of their statement tasks in CREATE or
 * COMPLETED becomes a ReceiptHandlerRequest, which TaskFactory turns into a task for the pool of
 * this handler, login and tenant. subProcess uses the services that preJob sets, so preJob has to
 * run first; nothing here changes a task's status.
 */
package kd.ebg.receipt.business.receipt.impl.handler.reconciliation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Scheduled statement download: submits every statement task in CREATE or COMPLETED of the
 * accounts with statements (one per login for banks whose statements are not per account) of the
 * bank logins that support statements; the task runs the bank's fetch-list and download steps.
 */
public class ReconciliationDownloadHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReconciliationDownloadHandler.class);
    private BankAcntService bankAcntService;
    private ReconciliationDownloadTaskService reconciliationDownloadTaskService;

    public ReconciliationDownloadHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        reconciliationDownloadTaskService = SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);
        String customId = RequestContext.get().getTenantId();
        // Only the tenant and two fresh log sequence ids are bound at this level; no bank version
        // or bank login is set in this context.
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("reconciliation").build());
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        String customId = RequestContext.get().getTenantId();
        // Tasks still in CREATE or COMPLETED are submitted again on every run; tasks in any other
        // status are left alone.
        List<Integer> statusList = new ArrayList<>(2);
        statusList.add(TaskStatus.CREATE.getId());
        statusList.add(TaskStatus.COMPLETED.getId());
        // forEachBankLogin calls the lambda once per bank version and login pair it walks, and
        // returns whether it walked; the completion log at the end depends on that result.
        boolean walked = forEachBankLogin(customId, "对账单下载调度", true, (bankVersionId, bankLoginId) -> {
            List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReconciliation(bankVersionId, bankLoginId, true);
            // The return ends only this login's callback, so an empty account list skips this
            // login and the walk goes on with the next one.
            if (bankAcntList.size() == 0) {
                logger.info("对账单下载调度-该租户-{}-该银行-{}-{}-不存在银行对账单账户", customId, bankVersionId, bankLoginId);
                return;
            }
            RequestContextUtils.handBankAcntListByBankVersion(bankAcntList);
            for (BankAcnt account : bankAcntList) {
                List<ReconciliationInfo> tasks = reconciliationDownloadTaskService
                        .findByAccNoAndCoustomIdAndBankVersionAndBankLoginAndStatusList(account.getAccNo(), customId, bankVersionId, bankLoginId, statusList);
                logger.info("对账单下载调度-银行版本：{}-账号：{}-待下载任务数：{}", bankVersionId, account.getAccNo(), tasks.size());
                for (ReconciliationInfo reconciliationTask : tasks) {
                    ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                    receiptRequest.setBankVersion(bankVersionId);
                    // The request type is this handler's name, the same name that keys the thread
                    // pool below.
                    receiptRequest.setType(name);
                    receiptRequest.setBankLoginId(bankLoginId);
                    receiptRequest.setCustomId(customId);
                    receiptRequest.setAccNo(account.getAccNo());
                    receiptRequest.setTaskId(reconciliationTask.getId());
                    // The date travels as a string formatted by LocalDateUtil, the form that
                    // LocalDateUtil.parserDate reads back on the task side.
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(reconciliationTask.getTransDate()));
                    TaskActuator task = TaskFactory.getTask(receiptRequest);
                    // The pool is looked up by handler name, bank login and tenant, so tasks of
                    // different logins or tenants go to different pools.
                    EBThreadPools.getThreadPool(name, bankLoginId, customId).submit(task);
                }
            }
        });
        // This marks only the end of submission; nothing here waits for the submitted tasks to
        // run.
        if (walked) {
            logger.info("对账单下载任务处理完成-{}", customId);
        }
    }
}
