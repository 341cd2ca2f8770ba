/*
 * Carries the statement rows that a balance-statement query found; they are set once through the
 * constructor and read back through getDetails.
 */
package kd.ebg.receipt.business.receipt.bank;

import java.util.List;

import kd.ebg.receipt.common.framework.bank.info.EBBankResponse;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;

/**
 * 余额对账单查询结果：查到的对账单
 */
public class BalanceReconciliationQueryResponseEB extends EBBankResponse {

    /**
     * Holds the caller's list reference itself, not a copy, and a null is stored as given.
     */
    private List<ReconciliationDetail> details;

    public BalanceReconciliationQueryResponseEB(List<ReconciliationDetail> details) {
        this.details = details;
    }

    public List<ReconciliationDetail> getDetails() {
        return details;
    }
}
