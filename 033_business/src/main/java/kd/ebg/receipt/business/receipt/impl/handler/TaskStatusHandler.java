/*
 * Runs per tenant as a scheduled job and moves receipt download tasks between statuses so that
 * they are retried, given up on, or queued again. preJob reads the retry limit, looks up the
 * Spring services into fields and binds the EBContext that afterJob destroys, so subProcess
 * depends on preJob having run first. subProcess first rolls back work left mid-step after a
 * restart, under a distributed lock. It then walks enabled bank versions, their bank login IDs and
 * their receipt accounts, and passes each batch of tasks to updateRedoTask. Finally it resets the
 * current day's finished and failed tasks to CREATE so they are fetched again.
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
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.utils.ErrorHandUtils;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.core.cluster.SingleNodeIDGetter;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.lock.FEPAccess;
import kd.ebg.receipt.common.framework.lock.receipt.DistributedReceiptAccessManager;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.DetailInfoRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * The service fields and redoMaxNum are set only in preJob, so calling subProcess or
 * updateRedoTask on an instance whose preJob has not run would reach null services.
 */
public class TaskStatusHandler extends ScheduleHanlder {

    EBGLogger logger = EBGLogger.getInstance().getLogger(TaskStatusHandler.class);

    /**
     * Retry limit for RETRYING tasks. It is 2 unless preJob overrides it from the receipt.redo
     * property, and updateRedoTask uses redoMaxNum + 1 to mark tasks it has already failed.
     */
    private int redoMaxNum = 2;
    /**
     * Lock key template filled with the context's account ID and tenant ID, so recovery locking is
     * scoped per tenant.
     */
    private final String APPLICATION_WATCH_NODE = "/receipt_application_watch_node:%s-%s";
    /**
     * These services are fetched from the Spring context in preJob rather than injected.
     */
    private DownloadTaskService downloadTaskService;
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private DownloadListDetailService detailService;
    private SingleNodeIDGetter singleNodeIDGetter;
    private BankAcntService bankAcntService;
    private EBCReceiptInfoJsonService ebcReceiptInfoJsonService;

    private DetailInfoRepository detailInfoRepository;

    public TaskStatusHandler(String name) {
        super(name);
    }

    /**
     * Parsing is lenient. If receipt.redo is unset or empty, the limit stays 2. A value below 1,
     * such as "0" or "-5", or an unparsable one such as "abc", falls back to 3. It then binds a
     * fresh EBContext with new sequence IDs for this run's logging and returns true.
     */
    @Override
    public boolean preJob() {
        String redoNum = System.getProperty("receipt.redo");
        try {
            if (!EBGStringUtils.isEmpty(redoNum)) {
                redoMaxNum = Integer.parseInt(redoNum);
                if (redoMaxNum < 1) {
                    redoMaxNum = 3;
                }
            }
        } catch (Exception e) {
            redoMaxNum = 3;
        }
        bankLoginService = SpringContextUtil.getBean(BankLoginService.class);
        bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        detailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        singleNodeIDGetter = SpringContextUtil.getBean(SingleNodeIDGetter.class);
        bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        ebcReceiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
        detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence())
                .bizName("receipt").build());
        return true;
    }

    /**
     * Clears the EBContext bound in preJob.
     */
    @Override
    public boolean afterJob() {
        EBContext.destroy();
        return true;
    }

    /**
     * Recovery runs before any query, so tasks stranded in PROCESSING or DOWNLOADING are back in
     * states this pass handles. The run stops early, with only a log line, when the tenant has no
     * bank versions or no bank logins.
     */
    @Override
    public void subProcess() {
        MDC_Schedule();
        String customId = RequestContext.get().getTenantId();
        // 应用监听重启恢复处理
        applicationReSatrtHandle();

        List<BankListEntity> bankListEntities = bankVersionService.findByCustomId(customId);
        if (bankListEntities.size() == 0) {
            logger.info("回单状态修改调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = bankLoginService.getByCustomId(customId);
        if (bankLoginList.size() == 0) {
            logger.info("回单状态修改调度-该租户-{}-未配置前置机", customId);
            return;
        }
        // 该租户下，所有银行配置的前置机（银行版本：前置机集合）
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(16);
        // Groups bank login IDs by bank version. The Set drops duplicate IDs, and put stores the
        // same set again when the version was already present.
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
            // Only the literal "0" disables a bank; any other value, null included, is treated as
            // enabled.
            if (Objects.equals(enable, "0")) {
                logger.info("回单状态修改调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            // 如果银行没有配置前置机，则跳过
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("回单状态修改调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }

            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            logger.info("回单状态修改调度-该租户{}-该银行-{}-一共配置了{}个前置机", customId, bankVersionId, bankLoginSet.size());
            // Accounts are looked up per login with the receipt flag set to true, so accounts
            // without receipts are not touched here.
            for (String bankLoginId : bankLoginSet) {
                List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReceipt(bankVersionId, bankLoginId, true);
                if (bankAcntList.size() == 0) {
                    logger.info("回单状态修改调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", customId, bankVersionId, bankLoginId);
                    continue;
                }
                for (BankAcnt account : bankAcntList) {
                    // 查询该账号下需要处理状态的任务
                    List<Integer> statusList = new ArrayList<>(16);
                    // Only tasks in these five states are examined per account; tasks in any other
                    // state are not passed to updateRedoTask from this loop.
                    statusList.add(TaskStatus.CREATE.getId());
                    statusList.add(TaskStatus.COMPLETED.getId());
                    statusList.add(TaskStatus.RETRYING.getId());
                    statusList.add(TaskStatus.MATCHING.getId());
                    statusList.add(TaskStatus.CHECKED.getId());
                    List<DownloadListTask> taskList = downloadTaskService.findByAccNoAndCoustomIdAndStatusList(account.getAccNo(), customId, statusList);
                    // 更新重试次数
                    updateRedoTask(taskList);
                }
            }
            // 更新昨天的任务
            LocalDate yesterday = LocalDate.now().minusDays(1);
            // Yesterday's tasks are fetched for the whole bank version whatever their status. This
            // lets yesterday's today-flagged tasks be reset even when they sit in a state the
            // per-account query skips.
            List<DownloadListTask> yesterdayTaskList = downloadTaskService.findByBankVersionIDAndTransDateAndCustomId(bankVersionId, yesterday, customId);
            updateRedoTask(yesterdayTaskList);
            // 查询当天的下载完成、下载失败的任务
            List<Integer> statusList = new ArrayList<>(16);
            statusList.add(TaskStatus.FINISH.getId());
            statusList.add(TaskStatus.FAILED.getId());
            // Today's FINISH and FAILED tasks get redo 0, status CREATE and an empty message, so
            // each run queues today's receipts for download again. For example, a task that
            // finished this morning is fetched again on the next run.
            List<DownloadListTask> todayTaskList = downloadTaskService.findByCoustomIdAndStatusListAndBankVersionAndTransDate(customId, statusList, bankVersionId, LocalDate.now());
            logger.info("租户号：{}-银行版本：{}-当日回单数量：{}", customId, bankVersionId, todayTaskList.size());
            // 修改当天的下载任务为待下载状态
            todayTaskList.forEach(task -> {
                task.setRedo(0);
                task.setStatus(TaskStatus.CREATE.getId());
                task.setExpmsg("");
                downloadTaskService.update(task);
            });
        }
        logger.info("回单状态修改任务处理完成-{}", customId);
    }

    /**
     * Recovery after an application restart. The key is built from the context's account and
     * tenant IDs. Only when an access object is obtained and locked are PROCESSING tasks put back
     * to CREATE and DOWNLOADING tasks put back to COMPLETED. Details stuck in upload processing
     * are also reset to not uploaded, with upload retries set to 0.
     */
    public void applicationReSatrtHandle() {
        try {
            logger.info("回单调度-当前节点：{}", singleNodeIDGetter.nodeID());
            String key = String.format(APPLICATION_WATCH_NODE, RequestContext.get().getAccountId(), RequestContext.get().getTenantId());
            DistributedReceiptAccessManager distributedReceiptAccessManager = SpringContextUtil.getBean(DistributedReceiptAccessManager.class);
            if (distributedReceiptAccessManager != null) {
                FEPAccess access = distributedReceiptAccessManager.getAccess(EBContext.getContext().getCustomID(), "BOC_NET", key);
                if (Objects.nonNull(access)) {
                    access.lock(60);
                    List<DownloadListTask> onTowStepTasks = downloadTaskService.findByStatus(TaskStatus.PROCESSING.getId());
                    logger.info("第二步状态回滚--总条数：{}", onTowStepTasks.size());
                    for (DownloadListTask task : onTowStepTasks) {
                        task.setStatus(TaskStatus.CREATE.getId());
                        downloadTaskService.update(task);
                    }
                    List<DownloadListTask> onThreeStepTasks = downloadTaskService.findByStatus(TaskStatus.DOWNLOADING.getId());
                    logger.info("第三步状态回滚--总条数：{}", onThreeStepTasks.size());
                    for (DownloadListTask task : onThreeStepTasks) {
                        // DOWNLOADING rolls back one step to COMPLETED rather than all the way to
                        // CREATE.
                        task.setStatus(TaskStatus.COMPLETED.getId());
                        downloadTaskService.update(task);
                    }
                    List<Integer> uploadStatus = new ArrayList<>(2);
                    uploadStatus.add(UploadStatusEnum.UPLOAD_PROCESSING.getId());
                    List<DownloadListDetail> jobList = detailService.selectByUploadFlag(uploadStatus);
                    jobList.forEach(detail -> {
                        detail.setUploadRedo(0);
                        detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                    });
                    // All reset details are saved in one batch call, which is still made when the
                    // list is empty.
                    detailService.updateAll(jobList);
                }
            }
        } catch (Exception e) {
            // Any failure here is only logged with its message, so subProcess carries on with the
            // status pass.
            logger.error("回单应用监听异常：{}", e.getMessage());
        }
    }

    /**
     * Branches are checked in order, and at most one applies per task. Example with redoMaxNum 2:
     * a RETRYING task at redo 0 or 1 is bumped and requeued. At redo 2, if it is not FINISH, it is
     * failed and set to redo 3. At redo 3 it goes back to redo 0 only if its status is CREATE
     * (third branch) or RETRYING (fourth branch).
     */
    public void updateRedoTask(List<DownloadListTask> taskList) {
        for (DownloadListTask task : taskList) {
            String accNo = task.getAccNo();
            // 昨天的当日任务，重置为待下载，不修改重下次数
            LocalDate yesterday = LocalDate.now().minusDays(1);
            // Yesterday's today-flagged tasks have their counts, upload flag and today flag
            // cleared and are requeued without changing redo. The continue keeps them out of every
            // retry branch on this run.
            if (task.getTodaysFlag() == 1 && task.getTransDate().equals(yesterday)) {
                task.setTxDetailNum(0);
                task.setReceiptNum(0);
                task.setStatus(TaskStatus.CREATE.getId());
                task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                task.setTodaysFlag(0);
                downloadTaskService.update(task);
                continue;
            }
            //在设置重试次数范围内，重试中的任务修改为待下载
            if (task.getRedo() < redoMaxNum) {
                // Tasks under the limit in any other status are left untouched.
                if (task.getStatus() == TaskStatus.RETRYING.getId()) {
                    // 记录下载次数
                    task.setRedo(task.getRedo() + 1);
                    task.setCompleteTime(LocalDateTime.now());
                    task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                    // The task's details are deleted before it is requeued, except those both
                    // matched and pushed, so the next download rebuilds only what was not yet
                    // delivered.
                    List<DownloadListDetail> details = detailService.selectByRefId(task.getId());
                    List<Long> detailIds = new ArrayList<Long>(16);
                    for (DownloadListDetail detail : details) {
                        //  只有已匹配、已推送的流水，在重新下载时是不需要删除的
                        if (isNeedSkip(detail)) {
                            continue;
                        }
                        // The collected IDs drive both deletions below: the detail rows and their
                        // receipt info JSON.
                        detailIds.add(detail.getId());
                    }
                    //删除下载明细
                    detailService.deleteAll(detailIds);
                    //删除生单回单信息
                    ebcReceiptInfoJsonService.deleteByDetailIdList(detailIds);
                    task.setStatus(TaskStatus.CREATE.getId());
                    downloadTaskService.update(task);
                }
            } else if (task.getRedo() == redoMaxNum && !task.getStatus().equals(TaskStatus.FINISH.getId())) {
                // Reached when redo equals the limit and the status is not FINISH. The task is
                // marked FAILED with redo set to limit + 1, which keeps it out of this branch on
                // later runs.
                String msg = String.format(ResManager.loadKDString("自动重试下载次数达到%s次，请手动点击“重新下载”，或添加新的下载任务;", "TaskStatusHandler_4", "ebg-receipt-business", new Object[0]), redoMaxNum);
                // The limit message is added only once. If the stored message already contains it,
                // nothing changes. Otherwise the old reason is appended and the result is cut to
                // 190 characters plus "...", so at most 193; a shorter result also gets "..."
                // appended.
                if (task.getExpmsg() != null && !task.getExpmsg().contains(msg)) {
                    String msgStr = msg + String.format(ResManager.loadKDString("上次失败原因：%s", "TaskStatusHandler_5", "ebg-receipt-business", new Object[0]), task.getExpmsg());
                    if (msgStr.length() > 190) {
                        msgStr = msgStr.substring(0, 190) + "...";
                    } else {
                        msgStr = msgStr + "...";
                    }
                    task.setExpmsg(msgStr);
                } else if (task.getExpmsg() == null) {
                    task.setExpmsg(msg);
                }
                String customId = task.getCustomNo();
                // The transaction detail count comes from stored details for that single date,
                // since the start and end of the range are both the trade date. The detail flag
                // shows whether records were pulled for that tenant, date and account.
                boolean isPullDetail = ReceiptCommonAipUtil.isPullRecordByCustomIdTransDateAndAccNo(customId, task.getTransDate(), accNo);
                List<DetailInfo> detailInfoList = detailInfoRepository.findByAccNoAndBankVersionIDAndTransDateBetween(accNo, task.getBankVersionId(), task.getTransDate(), task.getTransDate());
                task.setTxDetailNum(detailInfoList.size());
                task.setDetailFlag(isPullDetail ? DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId() : DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
                task.setRedo(redoMaxNum + 1);
                task.setStatus(TaskStatus.FAILED.getId());
                task.setCompleteTime(LocalDateTime.now());
                //判断回单是否全部推送
                String defectType = task.getDefectType();
                ErrorHandUtils.getInstance().judgeReceiptIsPushAll(task);
                //原缺失类型不是其他时，保留原缺失类型
                if (!Objects.equals(defectType, ReceiptDefectTypeEnum.OTHER.getCode())
                        && Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.OTHER.getCode())) {
                    task.setDefectType(defectType);
                }
                //缺失类型为无流水时，提示当日没有交易流水
                if (Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.NULL.getCode())) {
                    // This overwrite comes after the limit message was built, so for a NULL defect
                    // type it replaces that message entirely.
                    logger.info("回单任务：{}-账号：{}-日期：{} 下载回单完成 当天没有流水", task.getId(), accNo, task.getTransDate());
                    task.setExpmsg(ResManager.loadKDString("当日没有交易流水", "TaskStatusHandler_3",
                            "ebg-receipt-business", new Object[0]));
                }
                downloadTaskService.update(task);
            } else if (task.getRedo() == redoMaxNum + 1 && task.getStatus().equals(TaskStatus.CREATE.getId())) {
                // A task already at limit + 1 that is found back in CREATE gets redo 0, which
                // gives it a fresh round of retries. Its status is written back unchanged.
                logger.info("获取的调度账号:" + accNo);
                logger.info("获取的调度日期:" + LocalDateUtil.formatDate(task.getTransDate()));
                task.setRedo(0);
                task.setStatus(TaskStatus.CREATE.getId());
                task.setCompleteTime(LocalDateTime.now());
                task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                downloadTaskService.update(task);
            } else if (task.getRedo() > redoMaxNum && task.getStatus().equals(TaskStatus.RETRYING.getId())) {
                // Any task past the limit that is still RETRYING is likewise restarted from redo 0
                // as CREATE. This catches counts above limit + 1, which the third branch does not.
                task.setRedo(0);
                task.setStatus(TaskStatus.CREATE.getId());
                task.setCompleteTime(LocalDateTime.now());
                task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                downloadTaskService.update(task);
            }
        }
    }

    /**
     * 只有已匹配、已推送的流水，在重新下载时是不需要删除的
     *
     * @param downloadListDetail
     */
    private boolean isNeedSkip(DownloadListDetail downloadListDetail) {
        // Both flags must hold. A detail that is matched but not pushed, or pushed but not
        // matched, is deleted on retry.
        if (downloadListDetail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId() && downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
            return true;
        }
        return false;
    }
}
