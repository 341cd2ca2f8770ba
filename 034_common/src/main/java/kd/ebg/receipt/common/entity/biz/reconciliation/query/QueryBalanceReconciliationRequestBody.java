/*
 * Asks for the balance reconciliation statements of an account, identified by account number, bank
 * code and statement number, with an optional date window. The fields are only stored; the field
 * comments allow empty dates, and nothing ties the start date to the end date.
 */
package kd.ebg.receipt.common.entity.biz.reconciliation.query;

import kd.ebg.receipt.common.entity.EBBody;

/**
 * 余额对账单查询请求体。
 */
public class QueryBalanceReconciliationRequestBody extends EBBody {

    private String accNo;
    private String bankCode;
    private String reconciliationNo;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getReconciliationNo() {
        return reconciliationNo;
    }

    public void setReconciliationNo(String reconciliationNo) {
        this.reconciliationNo = reconciliationNo;
    }

    /**
     * 起始日期 yyyyMMdd，可为空
     */
    private String startDate;

    /**
     * 结束日期 yyyyMMdd，可为空
     */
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
