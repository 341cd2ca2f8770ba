/*
 * Carries the filters of a balance statement query as plain fields for
 * IBalanceReconciliationQuery. The account number is a field of its own here, where
 * BankDetailRequest reads it from the request header. Any field left null is passed on unchanged
 * for the bank implementation to handle.
 */
package kd.ebg.receipt.business.receipt.bank;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.bank.info.BankRequest;

/**
 * 余额对账单查询请求：账号、交易日期范围（含首尾两天，可不限）和对账单编号（可为空）
 */
public class BalanceReconciliationQueryRequest extends BankRequest {

    private String accNo;

    private LocalDate startDate;

    private LocalDate endDate;

    private String reconciliationNo;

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

    public String getReconciliationNo() {
        return reconciliationNo;
    }

    public void setReconciliationNo(String reconciliationNo) {
        this.reconciliationNo = reconciliationNo;
    }
}
