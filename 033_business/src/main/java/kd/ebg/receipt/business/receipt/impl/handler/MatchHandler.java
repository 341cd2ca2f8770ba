/*
 * Queues receipt-matching work for one tenant. preJob fetches the two services from the Spring
 * context and installs a fresh log context, so it has to run before subProcess. subProcess visits
 * each bank version and login through forEachBankLogin and reads that login's accounts that have
 * receipts. For each account it loads the tasks in the CHECKED and MATCHING states. Each task
 * becomes a ReceiptHandlerRequest, and TaskFactory turns it into a TaskActuator that is submitted
 * to a pool chosen by handler name, login and tenant.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Scheduled matching of receipts with transaction details: submits every task in CHECKED (or
 * left in MATCHING) of the receipt accounts, walking banks, logins and accounts like the
 * integrity handler.
 */
public class MatchHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(MatchHandler.class);
    /**
     * These services are set in preJob, not in the constructor, and stay null until preJob has
     * run.
     */
    private BankAcntService bankAcntService;
    private DownloadTaskService downloadTaskService;

    public MatchHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        String customId = RequestContext.get().getTenantId();
        // Two separate sequence numbers are generated, one for the business log and one for the
        // request log, so each preJob call gets its own ids.
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        logger.info("回单匹配处理开始");
        String customId = RequestContext.get().getTenantId();
        // An account configured under several logins has its tasks submitted only under the first login reached.
        Set<String> handledAccNos = new HashSet<>();
        // The label and the false flag are passed straight to forEachBankLogin; its boolean result
        // only decides whether the completion line is logged.
        boolean walked = forEachBankLogin(customId, "匹配调度", false, (bankVersionId, bankLoginId) -> {
            List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReceipt(
                    bankVersionId, bankLoginId, true);
            // A login with no receipt accounts is logged and skipped; the walk goes on to the next
            // login.
            if (bankAcntList.size() == 0) {
                logger.info("匹配调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", customId, bankVersionId, bankLoginId);
                return;
            }
            for (BankAcnt account : bankAcntList) {
                if (!handledAccNos.add(account.getAccNo())) {
                    continue;
                }
                List<Integer> statusList = new ArrayList<>(16);
                // Both states are queried in one call, so newly checked tasks and tasks already in
                // matching are submitted alike.
                statusList.add(TaskStatus.CHECKED.getId());
                statusList.add(TaskStatus.MATCHING.getId());
                List<DownloadListTask> downloadListTasks = downloadTaskService.findByAccNoAndCoustomIdAndStatusList(account.getAccNo(), customId, statusList);
                for (DownloadListTask downloadListTask : downloadListTasks) {
                    ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                    // Bank version, login and type come from the walk and this handler's name; the
                    // other fields come from the stored task.
                    receiptRequest.setBankVersion(bankVersionId);
                    receiptRequest.setBatchSeqId(downloadListTask.getBatchNo());
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                    receiptRequest.setType(this.name);
                    receiptRequest.setBankLoginId(bankLoginId);
                    // The customer id is the task's own customNo, not the tenant id used for the
                    // query above.
                    receiptRequest.setCustomId(downloadListTask.getCustomNo());
                    receiptRequest.setTaskId(downloadListTask.getId());
                    receiptRequest.setAccNo(downloadListTask.getAccNo());
                    TaskActuator task = TaskFactory.getTask(receiptRequest);
                    // The pool is looked up per handler name, login and tenant, so logins do not
                    // share a pool.
                    EBThreadPools.getThreadPool(this.name, bankLoginId, customId).submit(task);
                }
            }
        });
        // The completion line is written only when forEachBankLogin returns true.
        if (walked) {
            logger.info("回单匹配处理完成-{}", customId);
        }
    }
}
