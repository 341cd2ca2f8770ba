/*
 * Queues upload work for a tenant's receipt files. preJob fetches the account service and the
 * download-task repository and installs a fresh log context, so it must come first. subProcess
 * walks bank versions and logins through forEachBankLogin, reads each login's receipt accounts and
 * asks the repository for that account's tasks not yet fully uploaded since a start date 365 days
 * back. Each returned row becomes a ReceiptHandlerRequest, and TaskFactory builds a TaskActuator
 * that is submitted to the pool for this handler, login and tenant.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Scheduled upload of receipt files: submits every finished task of the receipt accounts whose
 * files are not all uploaded yet (within the last 365 days), walking banks, logins and accounts
 * like the other handlers.
 */
public class UploadHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(UploadHandler.class);
    private BankAcntService bankAcntService;
    /**
     * Unlike the other handlers, tasks are read through the repository as DynamicObject rows, not
     * as DownloadListTask entities.
     */
    private ReceiptDownloadTaskRepository receiptDownloadTaskRepository;

    public UploadHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        receiptDownloadTaskRepository = SpringContextUtil.getBean(ReceiptDownloadTaskRepository.class);
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        logger.info("回单上传处理开始");
        String customId = RequestContext.get().getTenantId();
        // An account configured under several logins has its tasks submitted only under the first login reached.
        Set<String> handledAccNos = new HashSet<>();
        boolean walked = forEachBankLogin(customId, "上传调度", false, (bankVersionId, bankLoginId) -> {
            // Computed inside the callback, so each login takes today minus 365 days as of the
            // moment it is reached; a run that passes midnight gives later logins a window one day
            // later.
            LocalDate startDate = LocalDate.now().minusDays(365);
            List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReceipt(
                    bankVersionId, bankLoginId, true);
            // A login with no receipt accounts is logged and skipped; the walk continues.
            if (bankAcntList.size() == 0) {
                logger.info("上传调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", customId, bankVersionId, bankLoginId);
                return;
            }
            for (BankAcnt account : bankAcntList) {
                if (!handledAccNos.add(account.getAccNo())) {
                    continue;
                }
                // The tenant id is passed before the account number here, followed by the start
                // date and null as the fourth argument.
                DynamicObject[] downloadListTasks = receiptDownloadTaskRepository.findUnUploadCompleteTaskByAccNoAndCustomId(customId, account.getAccNo(), startDate, null);
                logger.info("上传调度-银行版本：{}-账号：{}-未上传完成的回单任务数：{}", bankVersionId, account.getAccNo(), downloadListTasks.length);
                for (DynamicObject downloadListTask : downloadListTasks) {
                    ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                    receiptRequest.setBankVersion(bankVersionId);
                    // Row fields are read by column name; trans_date comes back as java.util.Date
                    // and is converted to LocalDate before formatting.
                    receiptRequest.setBatchSeqId(downloadListTask.getString("batch_no"));
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(LocalDateUtil.date2LocalDate(downloadListTask.getDate("trans_date"))));
                    receiptRequest.setType(this.name);
                    receiptRequest.setBankLoginId(bankLoginId);
                    // Customer id and account number come from the tenant and the walked account,
                    // not from the task row.
                    receiptRequest.setCustomId(customId);
                    receiptRequest.setTaskId(downloadListTask.getLong("id"));
                    receiptRequest.setAccNo(account.getAccNo());
                    TaskActuator task = TaskFactory.getTask(receiptRequest);
                    // Each submission goes to the pool chosen by handler name, login and tenant.
                    EBThreadPools.getThreadPool(this.name, bankLoginId, customId).submit(task);
                }
            }
        });
        // The completion line is written only when forEachBankLogin returns true.
        if (walked) {
            logger.info("回单上传处理完成-{}", customId);
        }
    }
}
