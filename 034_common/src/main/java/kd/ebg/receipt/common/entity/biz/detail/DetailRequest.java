/*
 * Pairs the inherited header and extData with a typed DetailRequestBody, set and read through the
 * accessors.
 */
package kd.ebg.receipt.common.entity.biz.detail;

import kd.ebg.receipt.common.entity.EBRequest;

public class DetailRequest extends EBRequest {
    private DetailRequestBody body;

    public DetailRequestBody getBody() {
        return body;
    }

    public void setBody(DetailRequestBody body) {
        this.body = body;
    }


}
