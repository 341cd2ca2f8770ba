package kd.ebg.receipt.business.receipt.impl.task;

import java.time.LocalDateTime;
import java.util.Objects;

import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

/**
 * Second bank step of a receipt task: the bank's download step (the IBankReceiptHandle that takes
 * DOWNLOADING) fetches the listed files into the backup folder; the rows it returns become the
 * task's receipt_detail rows. COMPLETED -> DOWNLOADING -> DOWNLOADED. It does not run in the
 * same pass as a fetch-list step that asked to stop; the next download run takes the task.
 */
public class DownloadTask extends AbstractDownloadListTask {

    private final FetchListTask fetchListTask;

    public DownloadTask(ReceiptHandlerRequest receiptHandlerRequest, FetchListTask fetchListTask) {
        super(receiptHandlerRequest);
        this.fetchListTask = fetchListTask;
    }

    @Override
    protected boolean matchTask(DownloadListTask task) {
        // A fetch-list step that asked to stop holds the download back for this pass only. With no
        // fetch-list step (null), the status alone decides.
        if (fetchListTask != null && fetchListTask.isBreak()) {
            return false;
        }
        return Objects.equals(task.getStatus(), TaskStatus.COMPLETED.getId());
    }

    @Override
    protected void doTask() {
        // DOWNLOADING is stored before the bank call, so a failure inside the call moves the task
        // to RETRYING, not back to COMPLETED.
        updateStatus(TaskStatus.DOWNLOADING);
        BankReceiptHandleRequest request = buildBankRequest(TaskStatus.DOWNLOADING);
        IBankReceiptHandle impl = BankBundleManager.getInstance().getImpl(task.getBankVersionId(), IBankReceiptHandle.class, request);
        BankReceiptHandleResponseEB response = impl.doBiz(request);
        // A null response saves no rows. It deletes every stored row that is not both matched and
        // uploaded, and gives a count of 0.
        int receiptNum = saveDetails(response == null ? null : response.getData(), TaskStatus.DOWNLOADED);
        task.setReceiptNum(receiptNum);
        task.setExpmsg("");
        task.setCompleteTime(LocalDateTime.now());
        updateStatus(TaskStatus.DOWNLOADED);
        logger.info("回单任务：{}-账号：{}-日期：{} 下载回单文件完成：{}个", task.getId(), task.getAccNo(), task.getTransDate(), receiptNum);
    }
}
