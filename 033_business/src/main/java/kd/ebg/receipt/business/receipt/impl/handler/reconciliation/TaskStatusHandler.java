/*
 * Maintains the retry and status cycle of the current tenant's reconciliation-statement download
 * tasks. preJob reads the retry limit, fetches every service bean and builds the EBContext, so
 * subProcess must not run before it; afterJob drops that context. subProcess first rolls back
 * states left in flight, when a distributed access handle is obtained, then walks the tenant's
 * enabled banks, their front-end logins and reconciliation accounts, handing each account's tasks
 * to updateRedoTask. updateRedoTask moves each task by its redo counter: reset and re-created
 * below the limit, failed at the limit, and restarted from zero once a failed task is set back to
 * CREATE.
 */
package kd.ebg.receipt.business.receipt.impl.handler.reconciliation;

import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.cluster.ClusterManager;
import kd.ebg.receipt.common.core.cluster.SingleNodeIDGetter;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.lock.FEPAccess;
import kd.ebg.receipt.common.framework.lock.receipt.DistributedReceiptAccessManager;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadListDetailService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class TaskStatusHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(TaskStatusHandler.class);

    /**
     * Upper bound on automatic retries per task, 2 unless preJob reads a usable receipt.redo
     * property; updateRedoTask uses both this value and the value one above it as markers in a
     * task's redo counter.
     */
    private int redoMaxNum = 2;

    /**
     * 对账单应用级监听
     */
    private final String APPLICATION_WATCH_NODE = "/receipt_application_watch_node:%s";

    //前置机
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    // 集群管理器
    private ClusterManager receiptClusterManager;
    //节点
    private SingleNodeIDGetter singleNodeIDGetter;
    //账户管理器
    private BankAcntService bankAcntService;
    /**
     * Reads and writes the download task rows (ReconciliationInfo) whose status and redo counter
     * drive the retry cycle.
     */
    private ReconciliationDownloadTaskService reconciliationDownloadTaskService;
    /**
     * Reads, updates and deletes the detail rows (ReconciliationDetail); updateRedoTask finds a
     * task's details by the task id.
     */
    private ReconciliationDownloadListDetailService reconciliationDownloadListDetailService;

    public TaskStatusHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        String redoNum = System.getProperty("receipt.redo");
        try {
            // Values below 1 are raised to 1; a value that fails to parse, such as "abc" or " 3",
            // falls back to 2; an absent or empty property leaves the field unchanged.
            if (!EBGStringUtils.isEmpty(redoNum)) {
                redoMaxNum = Integer.parseInt(redoNum);
                if (redoMaxNum < 1) {
                    redoMaxNum = 1;
                }
            }
        } catch (Exception e) {
            redoMaxNum = 2;
        }
        // The services are fetched here and not in the constructor, so every field below stays
        // null until preJob has run.
        bankLoginService = SpringContextUtil.getBean(BankLoginService.class);
        bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
        receiptClusterManager = SpringContextUtil.getBean(ClusterManager.class);
        singleNodeIDGetter = SpringContextUtil.getBean(SingleNodeIDGetter.class);
        bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        reconciliationDownloadTaskService = SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);
        reconciliationDownloadListDetailService = SpringContextUtil.getBean(ReconciliationDownloadListDetailService.class);

        // The tenant id becomes the EBContext custom ID, which applicationReSatrtHandle reads back
        // to scope its lock; the two fresh sequence ids tag this run's log lines.
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public boolean afterJob() {
        // Pairs with preJob: the context built there is dropped once the run ends.
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        String customId = RequestContext.get().getTenantId();
        //应用监听
        applicationReSatrtHandle();
        List<BankListEntity> bankListEntities = bankVersionService.findByCustomId(customId);
        if (bankListEntities.size() == 0) {
            logger.info("对账单状态修改调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = bankLoginService.getByCustomId(customId);
        if (bankLoginList.size() == 0) {
            logger.info("对账单状态修改调度-该租户-{}-未配置前置机", customId);
            return;
        }
        // Groups login ids by bank version id; the set drops a login id listed twice, e.g. logins
        // A and B under version X give {X=[A, B]}.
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
            if (!RequestContextUtils.isSupportReconciliationOfBankVersion(bankVersionId)) {
                logger.info("对账单下载调度-该租户-{}-该银行未开发对账单模块-{}", customId, bankVersionId);
                continue;
            }
            // Only the literal "0" counts as disabled; null or any other value lets the bank
            // through.
            if (Objects.equals(enable, "0")) {
                logger.info("对账单状态修改调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("对账单状态修改调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            logger.info("对账单状态修改调度-该租户{}-该银行-{}-一共配置了{}个前置机", customId, bankVersionId, bankLoginSet.size());
            for (String bankLoginId : bankLoginSet) {
                //判断该银行前置机是否支持对账单下载模块
                if (!RequestContextUtils.isSupportReconciliation(bankLoginId)) {
                    continue;
                }
                List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReconciliation(bankVersionId, bankLoginId, true);
                if (bankAcntList.size() == 0) {
                    logger.info("对账单状态修改调度-该租户-{}-该银行-{}-{}-不存在银行对账单账户", customId, bankVersionId, bankLoginId);
                    continue;
                }
                RequestContextUtils.handBankAcntListByBankVersion(bankAcntList);
                for (BankAcnt account : bankAcntList) {
                    // PROCESSING, DOWNLOADING, FAILED and FINISH tasks are not fetched, so from
                    // this path updateRedoTask only sees created, completed or retrying tasks.
                    List<Integer> statusList = new ArrayList<>(16);
                    statusList.add(TaskStatus.CREATE.getId());
                    statusList.add(TaskStatus.COMPLETED.getId());
                    statusList.add(TaskStatus.RETRYING.getId());
                    String accNo = account.getAccNo();
                    List<ReconciliationInfo> taskList =
                            reconciliationDownloadTaskService.findByAccNoAndCoustomIdAndBankVersionAndBankLoginAndStatusList(accNo, customId, bankVersionId, bankLoginId, statusList);
                    updateRedoTask(taskList);

                }
            }
        }
        logger.info("对账单状态修改任务处理完成-{}", customId);
    }


    /**
     * Puts the tenant's in-flight work back to a state the schedule can pick up again, guarded by
     * a distributed access handle so the reset is done under a lock.
     */
    public void applicationReSatrtHandle() {
        try {
            logger.info("回单调度-当前节点：{}", singleNodeIDGetter.nodeID());
            String key = String.format(APPLICATION_WATCH_NODE, RequestContext.get().getAccountId(), RequestContext.get().getTenantId());

            DistributedReceiptAccessManager distributedReceiptAccessManager = SpringContextUtil.getBean(DistributedReceiptAccessManager.class);
            if (distributedReceiptAccessManager == null) {
                return;
            }
            // The handle is scoped by the tenant custom ID from EBContext and the watch-node key;
            // a null handle skips the whole rollback.
            FEPAccess access = distributedReceiptAccessManager.getAccess(EBContext.getContext().getCustomID(), "BOC_NET", key);
            if (Objects.nonNull(access)) {
                // 加锁60秒
                access.lock(60);
                //处理状态为处理中的
                List<ReconciliationInfo> onTowStepTasks = reconciliationDownloadTaskService.findByStatus(TaskStatus.PROCESSING.getId());
                logger.info("第二步状态回滚--总条数：{}", onTowStepTasks.size());
                for (ReconciliationInfo task : onTowStepTasks) {
                    task.setStatus(TaskStatus.CREATE.getId());
                    task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                    reconciliationDownloadTaskService.update(task);
                }

                //处理状态为下载中
                List<ReconciliationInfo> onThreeStepTasks = reconciliationDownloadTaskService.findByStatus(TaskStatus.DOWNLOADING.getId());
                logger.info("第三步状态回滚--总条数：{}", onThreeStepTasks.size());
                for (ReconciliationInfo task : onThreeStepTasks) {
                    task.setStatus(TaskStatus.COMPLETED.getId());
                    task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                    reconciliationDownloadTaskService.update(task);
                }

                //处理上传中的状态
                List<Integer> uploadStatus = new ArrayList<>(2);
                uploadStatus.add(UploadStatusEnum.UPLOAD_PROCESSING.getId());
                List<ReconciliationDetail> jobList = reconciliationDownloadListDetailService.selectByUploadFlag(uploadStatus);
                // Details caught mid-upload get their upload retry counter set to 0 and the
                // un-uploaded flag, then are written back in a single updateAll call.
                jobList.forEach(o -> {
                    o.setUploadRedo(0);
                    o.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                });
                reconciliationDownloadListDetailService.updateAll(jobList);
            }
        } catch (Exception e) {
            logger.error("对账单应用监听异常：{}", e.getMessage());
        }
    }

    /**
     * Advances each task by its redo counter. With redoMaxNum 2: redo 0 RETRYING becomes redo 1
     * CREATE; redo 1 RETRYING becomes redo 2 CREATE; redo 2 with any status but FINISH becomes
     * redo 3 FAILED; redo 3 set back to CREATE becomes redo 0 CREATE. Below the limit, CREATE and
     * COMPLETED tasks are left untouched.
     */
    public void updateRedoTask(List<ReconciliationInfo> taskList) {
        for (ReconciliationInfo task : taskList) {
            String accNo = task.getAccNo();
            // 没有重试完成
            if (task.getRedo() < redoMaxNum) {
                // 任务状态是重试状态的话，删除已有明细并将任务重置为新建
                if (task.getStatus() == TaskStatus.RETRYING.getId()) {
                    // The counter is raised before the reset, which is how a task retried
                    // redoMaxNum times reaches the failure branch on a later pass.
                    task.setRedo(task.getRedo() + 1);
                    task.setCompleteTime(LocalDateTime.now());
                    task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                    // The earlier attempt's detail rows are deleted by id before the task is reset
                    // to CREATE, so the next download does not sit beside old rows; an empty list
                    // still reaches deleteAll.
                    List<Long> detailIds = new ArrayList<>(16);
                    List<ReconciliationDetail> details = reconciliationDownloadListDetailService.selectByRefId(task.getId());
                    for (ReconciliationDetail detail : details) {
                        detailIds.add(detail.getId());
                    }
                    reconciliationDownloadListDetailService.deleteAll(detailIds);
                    task.setStatus(TaskStatus.CREATE.getId());
                    task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                    reconciliationDownloadTaskService.update(task);
                }
                //当达到最大重试次数，并且任务状态不是完成时，把状态设置为失败
            } else if (task.getRedo() == redoMaxNum &&
                    !task.getStatus().equals(TaskStatus.FINISH.getId())) {
                // At redo == redoMaxNum even a CREATE task that has not been retried again is
                // failed; the message comes from the resource bundle with the limit filled in.
                String msg = String.format(ResManager.loadKDString("自动重试下载次数达到%s次，请手动点击“重新下载”，或添加新的下载任务;",
                                "TaskStatusHandler_4", "ebg-receipt-business", new Object[0]),
                        redoMaxNum);
                // An existing message not yet holding the notice is prefixed with it and kept as
                // the last failure reason, then cut: a 250-character result keeps its first 190
                // characters plus "..." (193), while a 100-character one just gains "..." (103). A
                // message already holding the notice is left as it is.
                if (task.getExpmsg() != null &&
                        !task.getExpmsg().contains(msg)) {
                    String msgStr = msg + String.format(ResManager.loadKDString("上次失败原因：%s",
                                    "TaskStatusHandler_5", "ebg-receipt-business", new Object[0]),
                            task.getExpmsg());
                    if (msgStr.length() > 190) {
                        msgStr = msgStr.substring(0, 190) + "...";
                    } else {
                        msgStr = msgStr + "...";
                    }
                    task.setExpmsg(msgStr);
                } else if (task.getExpmsg() == null) {
                    task.setExpmsg(msg);
                }
                // Setting redo one past the limit marks the task: the two branches above no longer
                // match it, and only the last branch acts on it, once its status is CREATE again.
                task.setRedo(redoMaxNum + 1);
                task.setStatus(TaskStatus.FAILED.getId());
                task.setCompleteTime(LocalDateTime.now());

                reconciliationDownloadTaskService.update(task);
                // 失败后被重新置为新建的任务，重置重试次数
            } else if (task.getRedo() == redoMaxNum + 1 &&
                    task.getStatus().equals(TaskStatus.CREATE.getId())) {
                logger.info("获取的调度账号:" + accNo);
                logger.info("获取的调度日期:" + LocalDateUtil.formatDate(task.getTransDate()));

                // Only a task carrying the failure marker and set back to CREATE gets its counter
                // cleared, giving it a full new round of automatic retries; FAILED tasks are not
                // in subProcess's status list, so this branch sees them only after that status
                // change.
                task.setRedo(0);
                task.setStatus(TaskStatus.CREATE.getId());
                task.setCompleteTime(LocalDateTime.now());
                task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());

                reconciliationDownloadTaskService.update(task);
            }
        }
    }

}
