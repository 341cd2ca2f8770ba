package kd.ebg.receipt.business.receipt.impl.task;

import java.util.Objects;

import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

/**
 * First bank step of a receipt task: asks the bank (its fetch-list step, the IBankReceiptHandle
 * that takes PROCESSING) for the day's receipt files of the account and stores them as the task's
 * receipt_detail rows. CREATE -> PROCESSING -> COMPLETED.
 */
public class FetchListTask extends AbstractDownloadListTask {

    /**
     * Set when the bank's fetch-list step wants the task to stop after it in this run.
     */
    private boolean isBreak;

    public FetchListTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    protected boolean matchTask(DownloadListTask task) {
        return Objects.equals(task.getStatus(), TaskStatus.CREATE.getId());
    }

    @Override
    protected void doTask() {
        // PROCESSING is stored before the bank call, so a failed call leaves RETRYING instead of
        // CREATE.
        updateStatus(TaskStatus.PROCESSING);
        BankReceiptHandleRequest request = buildBankRequest(TaskStatus.PROCESSING);
        IBankReceiptHandle impl = BankBundleManager.getInstance().getImpl(task.getBankVersionId(), IBankReceiptHandle.class, request);
        BankReceiptHandleResponseEB response = impl.doBiz(request);
        // A null response saves no rows and deletes stored rows that are not both matched and
        // uploaded, giving 0 receipts.
        int receiptNum = saveDetails(response == null ? null : response.getData(), TaskStatus.COMPLETED);
        task.setReceiptNum(receiptNum);
        task.setExpmsg("");
        // COMPLETED is stored even when the bank asks to stop, so the next download run still
        // takes the task.
        updateStatus(TaskStatus.COMPLETED);
        // This is read after doBiz because the bank step decides during the call. DownloadTask
        // reads it in its match, so this step must finish first.
        isBreak = impl.isBreak();
        logger.info("回单任务：{}-账号：{}-日期：{} 获取回单文件列表完成：{}个，是否中断：{}", task.getId(), task.getAccNo(),
                task.getTransDate(), receiptNum, isBreak);
    }

    public boolean isBreak() {
        return isBreak;
    }
}
