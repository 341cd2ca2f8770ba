/*
 * Serves a client balance-reconciliation request. It checks query access, converts the request to
 * the bank-layer form, picks the bank-specific implementation for the context's bank version,
 * calls it, and converts the bank reply back. If the implementation needs a lock, it takes FEP
 * access keyed by the bank version and sets the MDC business type to bank. It then checks access
 * again while holding the lock. The finally block releases the access and sets the MDC business
 * type back to process, on success and on failure.
 */
package kd.ebg.receipt.business.receipt;

import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankBalanceReconciliation;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;
import kd.ebg.receipt.business.receipt.utils.AccessUtils;
import kd.ebg.receipt.business.receipt.utils.BalanceReconciliationConvert;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationResponse;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.biz.EBServiceMethod;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.lock.FEPAccess;
import kd.ebg.receipt.common.framework.lock.FEPAccessUtil;

import org.slf4j.MDC;

public class BalanceReconciliationMethod implements EBServiceMethod<BalanceReconciliationRequest, BalanceReconciliationResponse> {

    @Override
    public BalanceReconciliationResponse executeClientRequest(BalanceReconciliationRequest request, EBContext ctx) {
        AccessUtils.checkQueryAllowed(ctx);
        BalanceReconciliationRequestEB balanceReconciliationRequestEB = BalanceReconciliationConvert.convert(request);
        BalanceReconciliationResponseEB responseEB = null;
        EBContext.initParameter();
        FEPAccess access = null;
        try {
            IBankBalanceReconciliation bankService = BankBundleManager.getInstance().getImpl(ctx.getBankVersionID(), IBankBalanceReconciliation.class, balanceReconciliationRequestEB);
            if (bankService.needLock()) {
                MDC.put("bussiness_type", "bussiness_bank");
                access = FEPAccessUtil.access(ctx.getBankVersionID(), ctx.getBankVersionID());
                // This second check runs only on the locked path, after the FEP access has been
                // acquired.
                AccessUtils.checkQueryAllowed(ctx);
            }
            //余额对账
            responseEB = bankService.balanceReconciliation(balanceReconciliationRequestEB);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        } finally {
            // access is still null when no lock was taken or when acquiring it threw, so release
            // can be called with null.
            FEPAccessUtil.release(access);
            MDC.put("bussiness_type", "bussiness_process");
        }

        //EB层响应转换
        BalanceReconciliationResponse metaResponse = BalanceReconciliationConvert.convert(responseEB);
        return metaResponse;
    }

    public boolean needCheckAccNo() {
        return true;
    }

    public String bizName() {
        return "receipt";
    }
}
