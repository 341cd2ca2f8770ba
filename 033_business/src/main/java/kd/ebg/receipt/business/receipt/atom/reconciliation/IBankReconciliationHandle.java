package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;
import kd.ebg.receipt.common.framework.atomic.IBankService;

/**
 * One step of a statement download task, chosen by the task status in the request: the fetch-list
 * step matches PROCESSING, the download step matches DOWNLOADING.
 */
public interface IBankReconciliationHandle extends IBankService<BankReconciliationHandleRequest, BankReconciliationHandleResponseEB, BankReconciliationHandleRequest> {

    /**
     * The abstract fetch and download steps implement this as a no-op.
     */
    void init(BankReconciliationHandleRequest request);

    /**
     * True when the task must stop after this step; the next run picks the task up again.
     */
    boolean isBreak();
}
