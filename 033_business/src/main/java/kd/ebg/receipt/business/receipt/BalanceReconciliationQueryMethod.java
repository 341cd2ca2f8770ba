/*
 * Entry point for querying reconciliation statements. It checks query access, converts the client
 * request, and looks up the IBalanceReconciliationQuery implementation for the context's bank
 * version. It then calls queryBalanceReconciliation. Only when the implementation needs a lock
 * does it take FEP access for the bank version, mark the MDC business type as bank, and repeat the
 * access check under the lock. Any failure becomes a service exception. In every case the lock is
 * released and the MDC business type is set back to process before the reply is converted.
 */
package kd.ebg.receipt.business.receipt;

import kd.ebg.receipt.business.receipt.atom.IBalanceReconciliationQuery;
import kd.ebg.receipt.business.receipt.bank.BalanceReconciliationQueryRequest;
import kd.ebg.receipt.business.receipt.bank.BalanceReconciliationQueryResponseEB;
import kd.ebg.receipt.business.receipt.utils.AccessUtils;
import kd.ebg.receipt.business.receipt.utils.BalanceReconciliationConvert;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationResponse;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.biz.EBServiceMethod;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.lock.FEPAccess;
import kd.ebg.receipt.common.framework.lock.FEPAccessUtil;

import org.slf4j.MDC;

/**
 * 对账单查询入口
 */
public class BalanceReconciliationQueryMethod implements EBServiceMethod<QueryBalanceReconciliationRequest, QueryBalanceReconciliationResponse> {

    @Override
    public QueryBalanceReconciliationResponse executeClientRequest(QueryBalanceReconciliationRequest request, EBContext ctx) {
        AccessUtils.checkQueryAllowed(ctx);
        // 数据转换
        BalanceReconciliationQueryRequest receiptRequest = BalanceReconciliationConvert.convert(request);

        BalanceReconciliationQueryResponseEB responseEB = null;
        EBContext.initParameter();
        FEPAccess access = null;
        try {
            IBalanceReconciliationQuery receiptImpl = BankBundleManager.getInstance().getImpl(ctx.getBankVersionID(), IBalanceReconciliationQuery.class, receiptRequest);
            //处理类是否需要加锁
            if (receiptImpl.needLock()) {
                MDC.put("bussiness_type", "bussiness_bank");
                // The bank version ID is passed as both arguments, so the lock is scoped to that
                // one bank version.
                access = FEPAccessUtil.access(ctx.getBankVersionID(), ctx.getBankVersionID());
                AccessUtils.checkQueryAllowed(ctx);
            }
            //对账单查询
            responseEB = receiptImpl.queryBalanceReconciliation(receiptRequest);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        } finally {
            //释放FEP锁
            FEPAccessUtil.release(access);
            MDC.put("bussiness_type", "bussiness_process");
        }
        return BalanceReconciliationConvert.convert(responseEB);
    }

    public boolean needCheckAccNo() {
        return true;
    }

    public String bizName() {
        return "receipt";
    }
}
