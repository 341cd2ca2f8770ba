/*
 * Carries one detail query to a bank implementation. The account comes from the inherited header,
 * which HisDetailImpl reads through getHeader().getAcnt(). The dates are LocalDate values that
 * each bank formats itself, and DetailMethod fills only the header and the two dates.
 */
package kd.ebg.receipt.business.detail.bank;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.bank.info.BankRequest;

/**
 * 交易明细查询请求：账号（在请求头中）、日期范围和翻页信息
 */
public class BankDetailRequest extends BankRequest {

    private LocalDate startDate;

    private LocalDate endDate;

    /**
     * 当前页码
     */
    private int pageNum;

    /**
     * 银行返回的下一页标识
     */
    private String nextPageTag;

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

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getNextPageTag() {
        return nextPageTag;
    }

    public void setNextPageTag(String nextPageTag) {
        this.nextPageTag = nextPageTag;
    }
}
