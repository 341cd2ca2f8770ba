package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.common.framework.atomic.IBankService;

/**
 * One bank statement message, called directly by the bank's statement task steps.
 */
public interface IBankReconciliation extends IBankService<BankReconciliationRequest, BankReconciliationResponseEB, BankReconciliationRequest> {
}
