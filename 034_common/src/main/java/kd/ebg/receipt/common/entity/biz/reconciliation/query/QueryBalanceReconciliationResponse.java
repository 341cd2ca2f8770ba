/*
 * Adds a QueryBalanceReconciliationResponseBody to the inherited header, exception and extData. An
 * error travels in the inherited exception field, beside the typed body.
 */
package kd.ebg.receipt.common.entity.biz.reconciliation.query;

import kd.ebg.receipt.common.entity.EBResponse;

public class QueryBalanceReconciliationResponse extends EBResponse {
    private QueryBalanceReconciliationResponseBody body;

    public QueryBalanceReconciliationResponseBody getBody() {
        return body;
    }

    public void setBody(QueryBalanceReconciliationResponseBody body) {
        this.body = body;
    }
}
