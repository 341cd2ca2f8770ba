/*
 * Adds a BalanceReconciliationRequestBody to the inherited header and extData. It extends
 * EBRequest directly, so it carries none of EBRequestEnhance's log ids.
 */
package kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation;

import kd.ebg.receipt.common.entity.EBRequest;

public class BalanceReconciliationRequest extends EBRequest {
    private BalanceReconciliationRequestBody body;

    public BalanceReconciliationRequestBody getBody() {
        return body;
    }

    public void setBody(BalanceReconciliationRequestBody body) {
        this.body = body;
    }
}
