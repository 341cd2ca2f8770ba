package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;
import kd.ebg.receipt.common.framework.atomic.IBankService;

/**
 * 余额对账反馈
 */
public interface IBankBalanceReconciliation extends IBankService<BalanceReconciliationRequestEB, BalanceReconciliationResponseEB, BalanceReconciliationRequestEB> {

    /**
     * Entry point of the feedback; it delegates straight to doBiz.
     */
    default BalanceReconciliationResponseEB balanceReconciliation(BalanceReconciliationRequestEB request) {
        // No lock is taken here. The caller decides whether to lock from needLock.
        return this.doBiz(request);
    }

    /**
     * Whether the call must hold the FEP lock of the bank version.
     */
    boolean needLock();
}
