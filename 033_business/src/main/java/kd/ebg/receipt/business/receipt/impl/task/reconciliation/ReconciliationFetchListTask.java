package kd.ebg.receipt.business.receipt.impl.task.reconciliation;

import java.util.Objects;

import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

/**
 * First bank step of a statement task: the bank's fetch-list step (the IBankReconciliationHandle
 * that takes PROCESSING) lists the statements of the period, stored as the task's
 * reconciliation_detail rows. CREATE -> PROCESSING -> COMPLETED.
 */
public class ReconciliationFetchListTask extends AbstractReconciliationTask {

    /**
     * Set when the bank's fetch-list step wants the task to stop after it in this run.
     */
    private boolean isBreak;

    public ReconciliationFetchListTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    protected boolean matchTask(ReconciliationInfo task) {
        return Objects.equals(task.getStatus(), TaskStatus.CREATE.getId());
    }

    @Override
    protected void doTask() {
        // Saved before the bank call; a failure leaves the task RETRYING, not PROCESSING.
        updateStatus(TaskStatus.PROCESSING);
        BankReconciliationHandleRequest request = buildBankRequest(TaskStatus.PROCESSING);
        IBankReconciliationHandle impl = BankBundleManager.getInstance().getImpl(task.getBankVersionId(), IBankReconciliationHandle.class, request);
        BankReconciliationHandleResponseEB response = impl.doBiz(request);
        // As in the download step, a null response deletes every stored row not yet uploaded.
        int num = saveDetails(response == null ? null : response.getData(), TaskStatus.COMPLETED);
        task.setReconciliationNum(num);
        task.setExpmsg("");
        updateStatus(TaskStatus.COMPLETED);
        // Read only once the status is saved; if the step fails before this, the flag keeps its
        // earlier value, false for a new instance.
        isBreak = impl.isBreak();
        logger.info("对账单任务：{}-日期：{} 获取对账单列表完成：{}个，是否中断：{}", task.getId(), task.getTransDate(), num, isBreak);
    }

    /**
     * Read by ReconciliationDownloadTask.matchTask in the same pass.
     */
    public boolean isBreak() {
        return isBreak;
    }
}
