package kd.ebg.receipt.business.receipt.impl.task.reconciliation;

import java.time.LocalDateTime;
import java.util.Objects;

import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

/**
 * Second bank step of a statement task: the bank's download step (the IBankReconciliationHandle
 * that takes DOWNLOADING) fetches the listed statement files, and the files it returns replace
 * the listed rows. Statements are neither checked nor matched, so the task is then finished and
 * waits for upload. COMPLETED -> DOWNLOADING -> FINISH. It does not run in the same pass as a
 * fetch-list step that asked to stop.
 */
public class ReconciliationDownloadTask extends AbstractReconciliationTask {

    /**
     * May be null; then only the task status decides.
     */
    private final ReconciliationFetchListTask fetchListTask;

    public ReconciliationDownloadTask(ReceiptHandlerRequest receiptHandlerRequest, ReconciliationFetchListTask fetchListTask) {
        super(receiptHandlerRequest);
        this.fetchListTask = fetchListTask;
    }

    @Override
    protected boolean matchTask(ReconciliationInfo task) {
        // The fetch-list step of this pass asked to stop, so the task stays COMPLETED until a
        // later pass.
        if (fetchListTask != null && fetchListTask.isBreak()) {
            return false;
        }
        return Objects.equals(task.getStatus(), TaskStatus.COMPLETED.getId());
    }

    @Override
    protected void doTask() {
        // Saved before the bank call; a failure from here on turns it into RETRYING.
        updateStatus(TaskStatus.DOWNLOADING);
        BankReconciliationHandleRequest request = buildBankRequest(TaskStatus.DOWNLOADING);
        IBankReconciliationHandle impl = BankBundleManager.getInstance().getImpl(task.getBankVersionId(), IBankReconciliationHandle.class, request);
        BankReconciliationHandleResponseEB response = impl.doBiz(request);
        // A null response counts as no files: every stored row not yet uploaded is deleted and num
        // is 0.
        int num = saveDetails(response == null ? null : response.getData(), TaskStatus.FINISH);
        // Counts the rows not marked FAILED.
        task.setReconciliationNum(num);
        task.setExpmsg("");
        task.setCompleteTime(LocalDateTime.now());
        updateStatus(TaskStatus.FINISH);
        logger.info("对账单任务：{}-日期：{} 下载对账单完成：{}个", task.getId(), task.getTransDate(), num);
    }
}
