/*
 * Wraps the DownloadListDetail list that a receipt task step returns; success builds one around a
 * given list.
 */
package kd.ebg.receipt.business.receipt.bank.task;

import java.util.List;

import kd.ebg.receipt.common.framework.bank.info.EBBankResponse;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

/**
 * Result of one receipt task step: the receipt files it listed or downloaded.
 */
public class BankReceiptHandleResponseEB extends EBBankResponse {

    private List<DownloadListDetail> data;

    /**
     * Sets only the list, passed by reference, so a null or empty list is stored as given.
     */
    public static BankReceiptHandleResponseEB success(List<DownloadListDetail> data) {
        BankReceiptHandleResponseEB response = new BankReceiptHandleResponseEB();
        response.setData(data);
        return response;
    }

    public List<DownloadListDetail> getData() {
        return data;
    }

    public void setData(List<DownloadListDetail> data) {
        this.data = data;
    }
}
