package kd.ebg.receipt.business.receipt.atom;

import kd.ebg.receipt.business.receipt.bank.BalanceReconciliationQueryRequest;
import kd.ebg.receipt.business.receipt.bank.BalanceReconciliationQueryResponseEB;
import kd.ebg.receipt.common.framework.atomic.IBankService;

/**
 * 余额对账单查询
 */
public interface IBalanceReconciliationQuery extends IBankService<BalanceReconciliationQueryRequest, BalanceReconciliationQueryResponseEB, BalanceReconciliationQueryRequest> {

    /**
     * Entry point of the statement query; it delegates straight to doBiz.
     */
    default BalanceReconciliationQueryResponseEB queryBalanceReconciliation(BalanceReconciliationQueryRequest request) {
        // No lock is taken here. The caller decides whether to lock from needLock.
        return this.doBiz(request);
    }

    /**
     * Whether the call must hold the FEP lock of the bank version.
     */
    boolean needLock();
}
