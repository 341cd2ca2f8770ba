package kd.ebg.receipt.business.receipt.atom;

import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.common.framework.atomic.IBankService;

/**
 * 电子回单查询
 */
public interface IReceipt extends IBankService<ReceiptRequest, ReceiptResponseEB, ReceiptRequest> {

    /**
     * Entry point of the receipt query; it delegates straight to doBiz.
     */
    default ReceiptResponseEB queryReceipt(ReceiptRequest request) {
        // No lock is taken here. The caller decides whether to lock from needLock.
        return this.doBiz(request);
    }

    /**
     * Whether the call must hold the FEP lock of the bank version.
     */
    boolean needLock();
}
