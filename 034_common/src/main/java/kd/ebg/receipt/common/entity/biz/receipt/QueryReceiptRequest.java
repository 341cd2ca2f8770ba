/*
 * Adds a QueryReceiptRequestBody to the inherited header and extData. It extends EBRequest
 * directly, so it has no EBBody.
 */
package kd.ebg.receipt.common.entity.biz.receipt;

import kd.ebg.receipt.common.entity.EBRequest;

public class QueryReceiptRequest extends EBRequest {
    private QueryReceiptRequestBody body;

    public QueryReceiptRequestBody getBody() {
        return body;
    }

    public void setBody(QueryReceiptRequestBody body) {
        this.body = body;
    }


}
