/*
 * Carries the date range of a transaction-detail query as two plain strings; the class only stores
 * and returns them, with no check on their format or on start coming before end.
 */
package kd.ebg.receipt.common.entity.biz.detail;

import kd.ebg.receipt.common.entity.EBBody;

/**
 * 交易明细查询请求体，日期格式 yyyyMMdd。
 */
public class DetailRequestBody extends EBBody {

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
