/*
 * Schedules receipt download work for the current tenant. preJob reads the start hour, fetches the
 * service beans and installs a per-thread EBContext, and afterJob destroys that context;
 * subProcess relies on both being in place. subProcess walks the tenant's enabled banks, each
 * bank's logins and each login's receipt-enabled accounts, and fetches each account's tasks in
 * CREATE or COMPLETED status. Each task is first moved onto the login being visited, then passed
 * to doTask, which builds a ReceiptHandlerRequest and submits the TaskFactory actuator to a pool
 * keyed by handler name, login and tenant. The handler's name splits the work: the TODAY_DOWNLOAD
 * handler takes only today's tasks and the DOWNLOAD handler only the others.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class DownLoadTaskHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(DownLoadTaskHandler.class);
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private BankAcntService bankAcntService;
    private DownloadTaskService downloadTaskService;
    private DownloadListDetailService downloadListDetailService;
    /**
     * Earliest hour of the day at which subProcess does any work. preJob may override it from
     * receipt.download.hour: "0" becomes 1, "abc" fails to parse and becomes 2, and an absent or
     * empty property leaves the last value in place (9 on the first run).
     */
    private int hour = 9;//默认从9点开始下载

    public DownLoadTaskHandler(String name) {
        super(name);
    }


    @Override
    public boolean preJob() {
        String hourStr = System.getProperty("receipt.download.hour");
        try {
            if (!EBGStringUtils.isEmpty(hourStr)) {
                hour = Integer.parseInt(hourStr);
                if (hour < 1) {
                    hour = 1;
                }
            }
        } catch (Exception e) {
            hour = 2;
        }
        // The services are looked up here rather than in the constructor, so they stay null until
        // preJob has run; subProcess dereferences them without checking.
        bankLoginService = SpringContextUtil.getBean(BankLoginService.class);
        bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
        bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        String customId = RequestContext.get().getTenantId();
        // The context carries the tenant id and two fresh sequence ids. subProcess later sets the
        // private-server flag on it, so it must exist before subProcess runs.
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public boolean afterJob() {
        // Releases the per-thread context installed in preJob.
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        String customId = RequestContext.get().getTenantId();
        LocalDateTime nowTime = LocalDateTime.now();
        //指定时间
        if (nowTime.getHour() < hour) {
            logger.info("下载调度-该租户-{}-不能在设定的指定时间之前执行-目前设置的时间点是-{}点", customId, hour);
            return;
        }
        List<BankListEntity> bankListEntities = bankVersionService.findByCustomId(customId);
        if (bankListEntities.size() == 0) {
            logger.info("下载调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = bankLoginService.getByCustomId(customId);
        if (bankLoginList.size() == 0) {
            logger.info("下载调度-该租户-{}-未配置前置机", customId);
            return;
        }
        // Groups login ids by bank version id, and duplicate ids collapse in the set. Logins A and
        // B on version V give {V: {A, B}}.
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(16);
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }
        for (BankListEntity bankListEntity : bankListEntities) {
            String bankVersionId = bankListEntity.getNumber();
            String enable = bankListEntity.getEnable();
            // Only the exact string "0" skips a bank; null or any other value counts as enabled.
            if (Objects.equals(enable, "0")) {
                logger.info("下载调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("下载调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            //用户设置的是否是公有云,私有云
            String serverType = System.getProperty("ebg.server.type");
            // An absent or empty property, or "private", marks the context as a private server;
            // any other non-empty value marks it public. The flag is rewritten on the shared
            // context for every bank visited.
            if (!StringUtils.isEmpty(serverType) && !"private".equals(serverType)) {
                EBContext.getContext().setPrivateServer(false);
            } else {
                EBContext.getContext().setPrivateServer(true);
            }
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            logger.info("该租户{}-该银行-{}-一共配置了{}个前置机", customId, bankVersionId, bankLoginSet.size());
            // An account listed under several logins is visited once per login. Its tasks are
            // therefore reassigned and submitted on each pass, and the last login visited is the
            // one left stored on the task.
            for (String bankLoginId : bankLoginSet) {
                List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReceipt(
                        bankVersionId, bankLoginId, true);
                if (bankAcntList.size() == 0) {
                    logger.info("下载调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", customId, bankVersionId, bankLoginId);
                    continue;
                }
                // Inside this lambda, the return below ends only the current account's iteration
                // and acts like continue.
                bankAcntList.forEach(account -> {
                    String accNo = account.getAccNo();
                    List<Integer> statusList = new ArrayList<>(16);
                    statusList.add(TaskStatus.CREATE.getId());
                    statusList.add(TaskStatus.COMPLETED.getId());
                    // The query filters by account number and tenant only, not by bank version or
                    // login. Because COMPLETED tasks are included, tasks that have already
                    // finished are submitted again on every run.
                    List<DownloadListTask> downloadListTasks = downloadTaskService.findByAccNoAndCoustomIdAndStatusList(accNo, customId, statusList);
                    logger.info("下载调度-该租户-{}-该银行-{}-{}-存在回单任务数：{}", customId, bankVersionId, account.getAccNo(), downloadListTasks.size());
                    if (downloadListTasks.size() == 0)
                        return;
                    for (DownloadListTask downloadListTask : downloadListTasks) {
                        // The task and all its detail rows are rewritten to the current login
                        // before submission. doTask reads the login from the task, so this decides
                        // which login's pool runs it.
                        if (!Objects.equals(downloadListTask.getBankLoginId(), bankLoginId)) {
                            //更新任务的前置机信息
                            downloadListTask.setBankLoginId(bankLoginId);
                            downloadTaskService.update(downloadListTask);
                            //更新明细任务的前置机信息
                            List<DownloadListDetail> detailList = downloadListDetailService.selectByRefId(downloadListTask.getId());
                            detailList.forEach(o -> o.setBankLoginId(bankLoginId));
                            downloadListDetailService.updateAll(detailList);
                        }
                        boolean isTodayTask = false;
                        // A task counts as today's if its flag is 1 or its transaction date equals
                        // the local date of this run.
                        if (downloadListTask.getTodaysFlag() == 1 || downloadListTask.getTransDate().isEqual(LocalDate.now())) {
                            isTodayTask = true;
                        }
                        // Exactly one of these two branches can fire per task. A handler named
                        // neither TODAY_DOWNLOAD nor DOWNLOAD submits nothing.
                        if (Objects.equals(this.name, HandlerType.TODAY_DOWNLOAD.getName()) && isTodayTask) {
                            doTask(downloadListTask);
                        }
                        if (Objects.equals(this.name, HandlerType.DOWNLOAD.getName()) && !isTodayTask) {
                            doTask(downloadListTask);
                        }
                    }
                });
            }
        }
        logger.info("下载任务处理完成-{}", customId);
    }

    /**
     * Builds the request from the task's own fields, with the handler name as the type. The tenant
     * id from RequestContext is used only to choose the pool, while the request's custom id comes
     * from the task's customNo. Submission is asynchronous and the method returns once the
     * actuator is queued.
     */
    public void doTask(DownloadListTask downloadListTask) {
        String customId = RequestContext.get().getTenantId();
        String bankVersionId = downloadListTask.getBankVersionId();
        String bankLoginId = downloadListTask.getBankLoginId();
        ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
        receiptRequest.setBankVersion(bankVersionId);
        receiptRequest.setBatchSeqId(downloadListTask.getBatchNo());
        receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
        receiptRequest.setType(this.name);
        receiptRequest.setBankLoginId(bankLoginId);
        receiptRequest.setCustomId(downloadListTask.getCustomNo());
        receiptRequest.setTaskId(downloadListTask.getId());
        receiptRequest.setAccNo(downloadListTask.getAccNo());//这个是单个账户
        TaskActuator task = TaskFactory.getTask(receiptRequest);
        EBThreadPools.getThreadPool(this.name, bankLoginId, customId).submit(task);
    }

    /**
     * Keeps, in input order, the tasks whose status is CREATE or COMPLETED, the same two statuses
     * subProcess queries; an empty input gives an empty list.
     */
    public List<DownloadListTask> getNeedTaskList(List<DownloadListTask> taskList) {
        List<DownloadListTask> jobList = new ArrayList<>(16);
        for (DownloadListTask task : taskList) {
            if (task.getStatus().equals(TaskStatus.CREATE.getId()))
                jobList.add(task);
            if (task.getStatus().equals(TaskStatus.COMPLETED.getId()))
                jobList.add(task);
        }
        return jobList;
    }
}
