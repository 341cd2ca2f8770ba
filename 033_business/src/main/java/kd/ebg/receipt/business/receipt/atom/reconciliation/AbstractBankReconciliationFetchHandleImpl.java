/*
 * Gives a statement fetch-list step its defaults: no initialisation, no break after the step, and
 * a match only for requests whose task status is PROCESSING.
 */
package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;

/**
 * Base for a bank's statement fetch-list step: it takes tasks in PROCESSING.
 */
public abstract class AbstractBankReconciliationFetchHandleImpl implements IBankReconciliationHandle {

    @Override
    public void init(BankReconciliationHandleRequest request) {
    }

    @Override
    public boolean isBreak() {
        return false;
    }

    @Override
    public boolean match(BankReconciliationHandleRequest request) {
        if (request == null || request.getTaskStatus() == null) {
            return false;
        }
        // Tasks in PROCESSING go to this fetch step, while the download base takes DOWNLOADING, so
        // the two steps never match the same task.
        return request.getTaskStatus() == TaskStatus.PROCESSING.getId();
    }
}
