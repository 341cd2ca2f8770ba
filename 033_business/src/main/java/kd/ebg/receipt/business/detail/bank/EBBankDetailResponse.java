/*
 * Carries the details of one detail query together with its paging fields; lastPage, pageNum and
 * nextPageTag start as false, 0 and null.
 */
package kd.ebg.receipt.business.detail.bank;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.receipt.common.framework.bank.info.EBBankResponse;
import kd.ebg.receipt.common.model.DetailInfo;

/**
 * 交易明细查询结果：明细和翻页信息
 */
public class EBBankDetailResponse extends EBBankResponse {

    private List<DetailInfo> details;

    private boolean lastPage;

    private int pageNum;

    private String nextPageTag;

    /**
     * The no-argument form starts with an empty list, so getDetails does not return null.
     */
    public EBBankDetailResponse() {
        this.details = new ArrayList<>(16);
    }

    /**
     * The given list is kept as is, not copied. HisDetailImpl passes its own list, and
     * DetailMethod hands the same reference on to the client response.
     */
    public EBBankDetailResponse(List<DetailInfo> details) {
        this.details = details;
    }

    public List<DetailInfo> getDetails() {
        return details;
    }

    public void setDetails(List<DetailInfo> details) {
        this.details = details;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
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
