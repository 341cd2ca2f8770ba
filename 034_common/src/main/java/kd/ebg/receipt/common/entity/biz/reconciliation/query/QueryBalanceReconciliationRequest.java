/*
 * Adds a QueryBalanceReconciliationRequestBody to the inherited header and extData. It extends
 * EBRequest directly, so it carries none of EBRequestEnhance's log ids.
 */
package kd.ebg.receipt.common.entity.biz.reconciliation.query;

import kd.ebg.receipt.common.entity.EBRequest;

public class QueryBalanceReconciliationRequest extends EBRequest {
    private QueryBalanceReconciliationRequestBody body;

    public QueryBalanceReconciliationRequestBody getBody() {
        return body;
    }

    public void setBody(QueryBalanceReconciliationRequestBody body) {
        this.body = body;
    }
}
