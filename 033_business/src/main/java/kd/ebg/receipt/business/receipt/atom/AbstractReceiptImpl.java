package kd.ebg.receipt.business.receipt.atom;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.common.framework.frame.AbstractBankXmlImpl;

/**
 * Base for a bank's own receipt query (message format): subclasses supply pack and parse, and
 * doBiz sends the packed request over the bank login's exchange connection.
 */
public abstract class AbstractReceiptImpl extends AbstractBankXmlImpl implements IReceipt {

    /**
     * Must return the complete request text that doBiz sends.
     */
    public abstract String pack(ReceiptRequest request);

    public abstract ReceiptResponseEB parse(ReceiptRequest request, String responseStr);

    @Override
    public ReceiptResponseEB doBiz(ReceiptRequest request) {
        // The %s text is passed to exchange as the error message for a failed query.
        return exchange(() -> this.pack(request), receive -> this.parse(request, receive),
                ResManager.loadKDString("回单查询出现异常%s", "AbstractReceiptImpl_0", "ebg-receipt-business", new Object[0]));
    }

    /**
     * A bank query goes through the front-end machine, so it holds the FEP lock of the bank
     * version.
     */
    @Override
    public boolean needLock() {
        return true;
    }
}
