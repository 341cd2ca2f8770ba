/*
 * Adds a BalanceReconciliationResponseBody to the inherited header, exception and extData. An
 * error travels in the inherited exception field, beside the body.
 */
package kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation;

import kd.ebg.receipt.common.entity.EBResponse;

public class BalanceReconciliationResponse extends EBResponse {
    private BalanceReconciliationResponseBody body;

    public BalanceReconciliationResponseBody getBody() {
        return body;
    }

    public void setBody(BalanceReconciliationResponseBody body) {
        this.body = body;
    }
}
