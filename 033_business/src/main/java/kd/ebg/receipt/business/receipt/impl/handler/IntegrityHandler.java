/*
 * Submits integrity-check work for the current tenant's receipt download tasks. preJob fetches the
 * service beans and installs a per-thread EBContext, afterJob destroys it, and subProcess relies
 * on both. subProcess walks enabled banks, their logins and receipt-enabled accounts with no
 * start-hour gate, and fetches each account's tasks in DOWNLOADED or CHECKING status. Each task
 * becomes a ReceiptHandlerRequest typed with this handler's name and is submitted to the pool
 * keyed by handler name, login and tenant. Stored tasks are not modified here.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class IntegrityHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(IntegrityHandler.class);
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private BankAcntService bankAcntService;
    private DownloadTaskService downloadTaskService;

    public IntegrityHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        // The services stay null until this runs, and subProcess dereferences them without
        // checking, so preJob must come first.
        bankLoginService = SpringContextUtil.getBean(BankLoginService.class);
        bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
        bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        String customId = RequestContext.get().getTenantId();
        // Context with the tenant id and two fresh sequence ids, which afterJob removes.
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public boolean afterJob() {
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        logger.info("完整度检查处理开始");
        String customId = RequestContext.get().getTenantId();
        List<BankListEntity> bankListEntities = bankVersionService.findByCustomId(customId);
        if (bankListEntities.size() == 0) {
            logger.info("匹配调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = bankLoginService.getByCustomId(customId);
        if (bankLoginList.size() == 0) {
            logger.info("匹配调度-该租户-{}-未配置前置机", customId);
            return;
        }
        // Groups login ids by bank version id, and duplicates collapse in each set. Logins A and B
        // on version V give {V: {A, B}}.
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(bankLoginList.size());
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }
        // Spans every bank as well as every login in this run, so an account number already seen
        // under an earlier bank version is also skipped.
        Set<String> handledAccNos = new HashSet<>();
        for (BankListEntity bankListEntity : bankListEntities) {
            String bankVersionId = bankListEntity.getNumber();
            String enable = bankListEntity.getEnable();
            // Only the exact string "0" skips a bank; null or any other value counts as enabled.
            if (Objects.equals(enable, "0")) {
                logger.info("匹配调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("匹配调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            logger.info("该租户{}-该银行-{}-一共配置了{}个前置机", customId, bankVersionId, bankLoginSet.size());
            // An account configured under several logins has its tasks submitted only under the first login reached.
            // Each submission goes to that login's pool with that login's id in the request.
            for (String bankLoginId : bankLoginSet) {
                List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReceipt(
                        bankVersionId, bankLoginId, true);
                if (bankAcntList.size() == 0) {
                    logger.info("匹配调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", customId, bankVersionId, bankLoginId);
                    continue;
                }
                for (BankAcnt account : bankAcntList) {
                    String accNo = account.getAccNo();
                    // Set.add returns false when the number is already present, which is what
                    // skips a repeat.
                    if (!handledAccNos.add(accNo))
                        continue;
                    List<Integer> statusList = new ArrayList<>(16);
                    statusList.add(TaskStatus.DOWNLOADED.getId());
                    statusList.add(TaskStatus.CHECKING.getId());
                    // The query filters by account number and tenant only, so tasks whose stored
                    // login differs from the current one are included too.
                    List<DownloadListTask> downloadListTasks = downloadTaskService.findByAccNoAndCoustomIdAndStatusList(accNo, customId, statusList);
                    if (downloadListTasks.size() == 0)
                        continue;
                    for (DownloadListTask downloadListTask : downloadListTasks) {
                        // The bank version and login come from the current iteration rather than
                        // from the task, so the request may name a login other than the one stored
                        // on the task.
                        ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                        receiptRequest.setBankVersion(bankVersionId);
                        receiptRequest.setBatchSeqId(downloadListTask.getBatchNo());
                        receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                        receiptRequest.setType(this.name);
                        receiptRequest.setBankLoginId(bankLoginId);
                        receiptRequest.setCustomId(downloadListTask.getCustomNo());
                        receiptRequest.setTaskId(downloadListTask.getId());
                        receiptRequest.setAccNo(downloadListTask.getAccNo());//这个是单个账户
                        receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                        TaskActuator task = TaskFactory.getTask(receiptRequest);
                        // Submission is asynchronous, so the outer loops continue while earlier
                        // checks run in the pools.
                        EBThreadPools.getThreadPool(this.name, bankLoginId, customId).submit(task);
                    }
                }
            }
        }
        logger.info("重新下载处理完成");
    }
}
