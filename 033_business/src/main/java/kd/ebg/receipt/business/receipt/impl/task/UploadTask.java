/*
 * Uploads the files of one finished receipt task. Each non-failed row not yet UPLOAD_SUCCESS is
 * marked processing and saved, its file is located on local storage and sent under a path built
 * from customer, bank, account and day, and the row is saved again with the outcome. The counts of
 * rows and of uploaded rows then decide the task's upload flag. A partly uploaded task becomes
 * UPLOAD_PROCESSING, which matchTask accepts again, so its failed rows are retried on a later run.
 * A task with nothing uploaded becomes UPLOAD_FAIL and is not picked up by this step again.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import java.io.File;
import java.util.List;
import java.util.Objects;

import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.ErrorHandUtils;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Uploads the receipt files of a finished task that are not uploaded yet. A receipt goes
 * UN_UPLOAD -> UPLOAD_PROCESSING -> UPLOAD_SUCCESS (with the file service path) or UPLOAD_FAIL
 * (with the reason, one more upload try counted); the task ends all uploaded, partly uploaded or
 * all failed, with its upload count, and its missing receipts worked out again.
 */
public class UploadTask extends AbstractDownloadListTask {

    public UploadTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    protected boolean matchTask(DownloadListTask task) {
        // Tasks already UPLOAD_SUCCESS or UPLOAD_FAIL are left alone.
        return Objects.equals(task.getStatus(), TaskStatus.FINISH.getId())
                && (Objects.equals(task.getUploadFlag(), UploadTaskStatusEnum.UN_UPLOAD.getId())
                || Objects.equals(task.getUploadFlag(), UploadTaskStatusEnum.UPLOAD_PROCESSING.getId()));
    }

    @Override
    protected void doTask() {
        DownloadListDetailRepository detailRepository = SpringContextUtil.getBean(DownloadListDetailRepository.class);
        List<DownloadListDetail> details = detailRepository.findByRefid(task.getId());
        int total = 0;
        int uploadNum = 0;
        for (DownloadListDetail detail : details) {
            // FAILED rows are outside both counts, so they never keep the task from
            // UPLOAD_SUCCESS.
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
        // Zero rows are checked first in effect: with no non-failed rows, total and uploadNum are
        // both 0 and the task becomes UPLOAD_SUCCESS, not UPLOAD_FAIL. For example, 4 rows with 2
        // uploaded give UPLOAD_PROCESSING.
        if (uploadNum == total) {
            task.setUploadFlag(UploadTaskStatusEnum.UPLOAD_SUCCESS.getId());
        } else if (uploadNum == 0) {
            task.setUploadFlag(UploadTaskStatusEnum.UPLOAD_FAIL.getId());
        } else {
            task.setUploadFlag(UploadTaskStatusEnum.UPLOAD_PROCESSING.getId());
        }
        ErrorHandUtils.getInstance().judgeReceiptIsPushAll(task);
        // Saved through the task service; the task's status stays FINISH.
        getDownloadTaskService().update(task);
        setTaskNum("upload_num", uploadNum);
        logger.info("回单任务：{}-账号：{}-日期：{} 上传完成 回单数：{} 上传成功：{}", task.getId(), task.getAccNo(), task.getTransDate(),
                total, uploadNum);
    }

    private void upload(DownloadListDetail detail, DownloadListDetailRepository detailRepository) {
        // The processing flag is saved before the file is sent, so stored state shows an upload
        // under way while it runs.
        detail.setUploadFlag(UploadStatusEnum.UPLOAD_PROCESSING.getId());
        detailRepository.update(detail);
        String dateStr = LocalDateUtil.formatDate(task.getTransDate());
        try {
            File file;
            // The bank's own file path is used only when it names an existing file. Otherwise the
            // file is looked for by file name in the backup folder of that bank, account and day.
            if (!EBGStringUtils.isEmpty(detail.getBankFilePath()) && FileCommonUtils.getFileByPath(detail.getBankFilePath()).isFile()) {
                file = FileCommonUtils.getFileByPath(detail.getBankFilePath());
            } else {
                file = FileCommonUtils.getFileByPath(FileStorageUtil.getFileBakPathByAccNoAndDate(task.getBankVersionId(), task.getAccNo(), dateStr), detail.getFileName());
            }
            // Upload path receipt/customNo/bankVersionId/accNo/date/fileName, with the date
            // formatted by LocalDateUtil.formatDate.
            String path = String.join("/", "receipt", task.getCustomNo(), task.getBankVersionId(), task.getAccNo(), dateStr, detail.getFileName());
            // The name returned by the inherited uploadFile is kept on the row.
            detail.setUploadFileName(uploadFile(file, path));
            detail.setUploadFlag(UploadStatusEnum.UPLOAD_SUCCESS.getId());
            detail.setUploadExpMsg("");
        } catch (Exception e) {
            // Any exception, including one from locating the file, fails only this row, and the
            // loop continues with the next row.
            logger.error("回单文件：" + detail.getFileName() + " 上传失败：" + e.getMessage(), e);
            detail.setUploadFlag(UploadStatusEnum.UPLOAD_FAIL.getId());
            // uploadRedo counts failed tries across runs.
            detail.setUploadRedo(detail.getUploadRedo() + 1);
            detail.setUploadExpMsg(getFailMsg(e));
        }
        // Saved on both the success and the failure path.
        detailRepository.update(detail);
    }
}
