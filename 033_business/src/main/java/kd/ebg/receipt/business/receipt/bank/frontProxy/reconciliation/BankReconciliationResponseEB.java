package kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation;

import kd.ebg.receipt.common.framework.bank.info.EBBankResponse;

/**
 * Result of one bank statement message: the parsed data (a file name, a list of statements ...).
 */
public class BankReconciliationResponseEB extends EBBankResponse {

    private Object data;

    /**
     * The data is stored as given, null included. Callers cast it to whatever type the bank step
     * put there.
     */
    public static BankReconciliationResponseEB success(Object data) {
        BankReconciliationResponseEB response = new BankReconciliationResponseEB();
        response.setData(data);
        return response;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
