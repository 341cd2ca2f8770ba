/*
 * Carries the date range of a receipt query as two plain strings; nothing here checks that they
 * parse as dates or that the start precedes the end.
 */
package kd.ebg.receipt.common.entity.biz.receipt;

import kd.ebg.receipt.common.entity.EBBody;

/**
 * 回单查询请求体，日期格式 yyyyMMdd。
 */
public class QueryReceiptRequestBody extends EBBody {

    private String startDate;
    private String endDate;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

}
