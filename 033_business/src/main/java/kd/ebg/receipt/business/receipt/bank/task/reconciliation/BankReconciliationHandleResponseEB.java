/*
 * Wraps the ReconciliationDetail rows that a statement task step returns; success builds one
 * around a given list.
 */
package kd.ebg.receipt.business.receipt.bank.task.reconciliation;

import java.util.List;

import kd.ebg.receipt.common.framework.bank.info.EBBankResponse;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;

/**
 * Result of one statement task step: the statement files it listed or downloaded.
 */
public class BankReconciliationHandleResponseEB extends EBBankResponse {

    private List<ReconciliationDetail> data;

    /**
     * Only the list is set, by reference, and null or empty lists are stored as given, so readers
     * of getData must handle both.
     */
    public static BankReconciliationHandleResponseEB success(List<ReconciliationDetail> data) {
        BankReconciliationHandleResponseEB response = new BankReconciliationHandleResponseEB();
        response.setData(data);
        return response;
    }

    public List<ReconciliationDetail> getData() {
        return data;
    }

    public void setData(List<ReconciliationDetail> data) {
        this.data = data;
    }
}
