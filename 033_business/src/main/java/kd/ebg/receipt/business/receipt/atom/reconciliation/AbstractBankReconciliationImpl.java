package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.common.framework.frame.AbstractBankXmlImpl;

/**
 * Base for one bank statement message: subclasses supply pack and parse, and doBiz runs pack,
 * send, recv and parse over the bank login's exchange connection.
 */
public abstract class AbstractBankReconciliationImpl extends AbstractBankXmlImpl implements IBankReconciliation {

    public abstract String pack(BankReconciliationRequest request);

    public abstract BankReconciliationResponseEB parse(BankReconciliationRequest request, String responseStr);

    @Override
    public BankReconciliationResponseEB doBiz(BankReconciliationRequest request) {
        // The %s text is passed to exchange as the error message for a failed statement exchange.
        return exchange(() -> this.pack(request), receive -> this.parse(request, receive),
                ResManager.loadKDString("对账单交易出现异常%s", "AbstractBankReconciliationImpl_0", "ebg-receipt-business", new Object[0]));
    }

    @Override
    public boolean match(BankReconciliationRequest request) {
        // Called directly by the bank's statement steps, never picked by match.
        return true;
    }
}
