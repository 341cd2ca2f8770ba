/*
 * Pairs the inherited header, exception and extData with a typed DetailResponseBody, set and read
 * through the accessors.
 */
package kd.ebg.receipt.common.entity.biz.detail;

import kd.ebg.receipt.common.entity.EBResponse;

public class DetailResponse extends EBResponse {
    private DetailResponseBody body;

    public DetailResponseBody getBody() {
        return body;
    }

    public void setBody(DetailResponseBody body) {
        this.body = body;
    }
}
