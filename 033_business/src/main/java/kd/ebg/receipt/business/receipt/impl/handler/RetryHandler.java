/*
 * Resets finished receipt tasks whose upload failed so that they are downloaded again. preJob
 * looks up the bank version and download task services and sets a new log context for the tenant.
 * subProcess reads the tenant's bank list and skips banks whose enable flag is "0". For each
 * remaining bank it asks UploadRetryByBankEnum for the restart status. Each FINISH task marked
 * UPLOAD_FAIL is then rewritten with that status, the UN_UPLOAD flag and an empty message, and
 * saved one at a time.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.common.constant.UploadRetryByBankEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Scheduled retry of receipt tasks whose files all failed to upload: such a finished task is
 * downloaded again from the status its bank restarts from (UploadRetryByBankEnum: COMPLETED for
 * CMB_DC, CREATE for the others) and waits for upload again. Runs inline, no tasks are submitted.
 */
public class RetryHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(RetryHandler.class);
    private BankVersionService bankVersionService;
    private DownloadTaskService downloadTaskService;

    public RetryHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        String customId = RequestContext.get().getTenantId();
        List<BankListEntity> bankListEntities = bankVersionService.findByCustomId(customId);
        // An empty bank list ends the run before the completion line is logged.
        if (bankListEntities.size() == 0) {
            logger.info("重试调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<Integer> statusList = new ArrayList<>(1);
        // Only the FINISH state is queried; the upload flag is filtered in memory below.
        statusList.add(TaskStatus.FINISH.getId());
        for (BankListEntity bankListEntity : bankListEntities) {
            String bankVersionId = bankListEntity.getNumber();
            // Any other enable value, null included, counts as enabled.
            if (Objects.equals(bankListEntity.getEnable(), "0")) {
                logger.info("重试调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            // Computed once per bank, since it depends only on the bank version.
            int retryStatus = UploadRetryByBankEnum.getTaskStatusByBank(bankVersionId);
            List<DownloadListTask> tasks = downloadTaskService.findByCoustomIdAndStatusListAndBankVersion(customId, statusList, bankVersionId);
            int count = 0;
            for (DownloadListTask task : tasks) {
                // Objects.equals tolerates a null upload flag; such a task is simply skipped.
                if (!Objects.equals(task.getUploadFlag(), UploadTaskStatusEnum.UPLOAD_FAIL.getId())) {
                    continue;
                }
                task.setStatus(retryStatus);
                task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                // Clearing the message drops the old upload error from the task being retried.
                task.setExpmsg("");
                downloadTaskService.update(task);
                count++;
            }
            // Logged for every enabled bank, also when count is 0.
            logger.info("重试调度-该租户-{}-该银行-{}-重新下载的上传失败任务数：{}", customId, bankVersionId, count);
        }
        logger.info("回单任务重试处理完成-{}", customId);
    }
}
