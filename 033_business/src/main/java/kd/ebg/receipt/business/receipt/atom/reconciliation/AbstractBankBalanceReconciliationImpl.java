package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;
import kd.ebg.receipt.common.framework.frame.AbstractBankXmlImpl;

/**
 * Base for the balance-reconciliation feedback message: subclasses supply pack and parse, and
 * doBiz sends the packed request over the bank login's exchange connection.
 */
public abstract class AbstractBankBalanceReconciliationImpl extends AbstractBankXmlImpl implements IBankBalanceReconciliation {

    public abstract String pack(BalanceReconciliationRequestEB request);

    public abstract BalanceReconciliationResponseEB parse(BalanceReconciliationRequestEB request, String responseStr);

    @Override
    public BalanceReconciliationResponseEB doBiz(BalanceReconciliationRequestEB request) {
        // The %s text is passed to exchange as the error message for a failed feedback.
        return exchange(() -> this.pack(request), receive -> this.parse(request, receive),
                ResManager.loadKDString("余额对账反馈出现异常%s", "AbstractBankBalanceReconciliationImpl_0", "ebg-receipt-business", new Object[0]));
    }

    @Override
    public boolean match(BalanceReconciliationRequestEB request) {
        // Accepts every request, so selection among implementations never rejects this one.
        return true;
    }

    /**
     * The feedback goes through the front-end machine, so it holds the FEP lock of the bank
     * version.
     */
    @Override
    public boolean needLock() {
        return true;
    }
}
