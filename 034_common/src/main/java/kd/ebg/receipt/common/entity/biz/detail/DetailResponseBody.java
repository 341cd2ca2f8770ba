/*
 * Holds the transaction details of a query as a raw List, so element types are not checked at
 * compile time and readers must cast each element.
 */
package kd.ebg.receipt.common.entity.biz.detail;

import java.util.List;

import kd.ebg.receipt.common.entity.EBBody;

/**
 * 交易明细查询响应体。
 */
public class DetailResponseBody extends EBBody {

    /**
     * 交易明细列表
     */
    private List details;

    public List getDetails() {
        return details;
    }

    public void setDetails(List details) {
        this.details = details;
    }
}
