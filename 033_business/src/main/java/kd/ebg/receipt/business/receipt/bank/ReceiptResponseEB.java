package kd.ebg.receipt.business.receipt.bank;

import java.util.List;

import kd.ebg.receipt.common.framework.bank.info.EBBankResponse;

/**
 * 回单查询结果
 */
public class ReceiptResponseEB extends EBBankResponse {

    /**
     * 1 when the query has finished and the list holds every receipt found, 0 otherwise.
     */
    private int completeFlag;

    private List<ReceiptInfo> receiptInfos;

    /**
     * A new response starts at 0 (not complete). Only setCompleteFlag(1) marks the list as holding
     * every receipt found.
     */
    public int getCompleteFlag() {
        return completeFlag;
    }

    public void setCompleteFlag(int completeFlag) {
        this.completeFlag = completeFlag;
    }

    public List<ReceiptInfo> getReceiptInfos() {
        return receiptInfos;
    }

    public void setReceiptInfos(List<ReceiptInfo> receiptInfos) {
        this.receiptInfos = receiptInfos;
    }
}
