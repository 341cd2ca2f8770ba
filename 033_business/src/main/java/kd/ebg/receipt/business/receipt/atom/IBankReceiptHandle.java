package kd.ebg.receipt.business.receipt.atom;

import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.common.framework.atomic.IBankService;

/**
 * One step of a receipt download task, chosen by the task status in the request: the fetch-list
 * step matches PROCESSING, the download step matches DOWNLOADING.
 */
public interface IBankReceiptHandle extends IBankService<BankReceiptHandleRequest, BankReceiptHandleResponseEB, BankReceiptHandleRequest> {

    /**
     * 初始化处理类
     */
    void init(BankReceiptHandleRequest request);

    /**
     * True when the task must stop after this step; the next run picks the task up again.
     */
    boolean isBreak();
}
