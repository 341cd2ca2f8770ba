/*
 * Returns the result of a receipt query: receiptInfos holds the raw list of receipts, and
 * completeFlag tells the caller whether that list is final.
 */
package kd.ebg.receipt.common.entity.biz.receipt;

import java.util.List;

import kd.ebg.receipt.common.entity.EBBody;

/**
 * 回单查询响应体。
 */
public class QueryReceiptResponseBody extends EBBody {

    /**
     * 1：查询已完成，列表为全部回单；0：未完成
     */
    private int completeFlag;

    /**
     * 回单列表
     */
    private List receiptInfos;

    /**
     * completeFlag is a primitive int, so a response whose flag was never set reads as 0, the
     * not-finished value.
     */
    public int getCompleteFlag() {
        return completeFlag;
    }

    public void setCompleteFlag(int completeFlag) {
        this.completeFlag = completeFlag;
    }

    public List getReceiptInfos() {
        return receiptInfos;
    }

    public void setReceiptInfos(List receiptInfos) {
        this.receiptInfos = receiptInfos;
    }
}
