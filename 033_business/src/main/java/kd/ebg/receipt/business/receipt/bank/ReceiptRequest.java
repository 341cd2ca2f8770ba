/*
 * Holds the account and the two range dates for a receipt query; the fields are set one by one,
 * and nothing here checks that startDate is not after endDate.
 */
package kd.ebg.receipt.business.receipt.bank;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.bank.info.BankRequest;

/**
 * 回单查询请求：账号和交易日期范围（含首尾两天）
 */
public class ReceiptRequest extends BankRequest {

    private String accNo;

    /**
     * For a one-day query, set startDate and endDate to the same date.
     */
    private LocalDate startDate;

    private LocalDate endDate;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }
}
