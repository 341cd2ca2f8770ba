package kd.ebg.receipt.business.receipt.atom;

import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;

/**
 * Base for a bank's receipt task steps. By default a step takes tasks in PROCESSING (the fetch-list
 * step), needs no initialisation and lets the task go on to the next step.
 */
public abstract class AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    @Override
    public void init(BankReceiptHandleRequest request) {
    }

    @Override
    public boolean isBreak() {
        // By default the task goes on to the next step.
        return false;
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null || request.getTaskStatus() == null) {
            return false;
        }
        // The null test must come first. Comparing an Integer with an int unboxes it, so a null
        // status would throw.
        return request.getTaskStatus() == TaskStatus.PROCESSING.getId();
    }
}
