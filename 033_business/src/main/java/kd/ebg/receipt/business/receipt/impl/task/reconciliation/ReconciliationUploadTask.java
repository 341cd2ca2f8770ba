/*
 * Uploads the files of one finished statement task. Each non-failed row not yet UPLOAD_SUCCESS is
 * marked processing and saved, its file is located, it is sent under a path built from customer,
 * bank, account or login, and day, and the row is saved again with the outcome. The counts then
 * set the task's upload flag and upload number in a single task save. Partly uploaded tasks become
 * UPLOAD_PROCESSING and are accepted again by matchTask. Tasks with nothing uploaded become
 * UPLOAD_FAIL and are not.
 */
package kd.ebg.receipt.business.receipt.impl.task.reconciliation;

import java.io.File;
import java.util.List;
import java.util.Objects;

import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;
import kd.ebg.receipt.common.utils.FileCommonUtils;

/**
 * Uploads the statement files of a finished statement task that are not uploaded yet; flags and
 * counts as for receipts (UploadStatusEnum per file, UploadTaskStatusEnum and upload count per
 * task).
 */
public class ReconciliationUploadTask extends AbstractReconciliationTask {

    public ReconciliationUploadTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    protected boolean matchTask(ReconciliationInfo task) {
        // Tasks already UPLOAD_SUCCESS or UPLOAD_FAIL are left alone.
        return Objects.equals(task.getStatus(), TaskStatus.FINISH.getId())
                && (Objects.equals(task.getUploadFlag(), UploadTaskStatusEnum.UN_UPLOAD.getId())
                || Objects.equals(task.getUploadFlag(), UploadTaskStatusEnum.UPLOAD_PROCESSING.getId()));
    }

    @Override
    protected void doTask() {
        ReconciliationDownloadListDetailRepository detailRepository = getDetailRepository();
        List<ReconciliationDetail> details = detailRepository.findByRefid(task.getId());
        int total = 0;
        int uploadNum = 0;
        for (ReconciliationDetail detail : details) {
            // FAILED rows are outside both counts.
            if (Objects.equals(detail.getStatus(), TaskStatus.FAILED.getId())) {
                continue;
            }
            total++;
            if (!Objects.equals(detail.getUploadFlag(), UploadStatusEnum.UPLOAD_SUCCESS.getId())) {
                // upload changes the row's flag in place, so the check below sees this attempt's
                // result.
                upload(detail, detailRepository);
            }
            if (Objects.equals(detail.getUploadFlag(), UploadStatusEnum.UPLOAD_SUCCESS.getId())) {
                uploadNum++;
            }
        }
        // With no non-failed rows, total and uploadNum are both 0 and the task becomes
        // UPLOAD_SUCCESS. For example, 3 rows with 1 uploaded give UPLOAD_PROCESSING.
        if (uploadNum == total) {
            task.setUploadFlag(UploadTaskStatusEnum.UPLOAD_SUCCESS.getId());
        } else if (uploadNum == 0) {
            task.setUploadFlag(UploadTaskStatusEnum.UPLOAD_FAIL.getId());
        } else {
            task.setUploadFlag(UploadTaskStatusEnum.UPLOAD_PROCESSING.getId());
        }
        // The count is kept on the task itself and saved with the flag.
        task.setUploadNum(uploadNum);
        getTaskService().update(task);
        logger.info("对账单任务：{}-日期：{} 上传完成 对账单数：{} 上传成功：{}", task.getId(), task.getTransDate(), total, uploadNum);
    }

    private void upload(ReconciliationDetail detail, ReconciliationDownloadListDetailRepository detailRepository) {
        // Saved before sending, so stored state shows an upload under way.
        detail.setUploadFlag(UploadStatusEnum.UPLOAD_PROCESSING.getId());
        detailRepository.update(detail);
        try {
            // Inside the try, so a date formatting failure also fails only this row.
            String dateStr = LocalDateUtil.formatDate(task.getTransDate());
            File file;
            // A non-empty bank file path is used as it is, without checking that the file exists.
            // Only an empty path falls back to the statement backup folder of the bank, account
            // and day.
            if (EBGStringUtils.isEmpty(detail.getBankFilePath())) {
                file = FileCommonUtils.getFileByPath(FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(task.getBankVersionId(),
                        task.getAccNo(), dateStr), detail.getFileName());
            } else {
                file = FileCommonUtils.getFileByPath(detail.getBankFilePath());
            }
            // A statement task may have no account. The bank login id then takes its place in the
            // path.
            String owner = EBGStringUtils.isEmpty(task.getAccNo()) ? task.getBankLoginId() : task.getAccNo();
            // Upload path reconciliation/customNo/bankVersionId/accNo-or-login/date/fileName.
            String path = String.join("/", "reconciliation", task.getCustomNo(), task.getBankVersionId(), owner,
                    dateStr, detail.getFileName());
            detail.setUploadFileName(uploadFile(file, path));
            detail.setUploadFlag(UploadStatusEnum.UPLOAD_SUCCESS.getId());
            detail.setUploadExpMsg("");
        } catch (Exception e) {
            // Any exception fails only this row, and the loop continues.
            logger.error("对账单文件：" + detail.getFileName() + " 上传失败：" + e.getMessage(), e);
            detail.setUploadFlag(UploadStatusEnum.UPLOAD_FAIL.getId());
            // uploadRedo counts failed tries across runs.
            detail.setUploadRedo(detail.getUploadRedo() + 1);
            detail.setUploadExpMsg(getFailMsg(e));
        }
        // Saved on both the success and the failure path.
        detailRepository.update(detail);
    }
}
