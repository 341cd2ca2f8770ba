/*
 * Returns the statements found by a balance reconciliation query as a typed list of
 * ReconciliationDetail, unlike the raw lists in the detail and receipt response bodies.
 */
package kd.ebg.receipt.common.entity.biz.reconciliation.query;

import java.util.List;

import kd.ebg.receipt.common.entity.EBBody;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;

/**
 * 余额对账单查询响应体。
 */
public class QueryBalanceReconciliationResponseBody extends EBBody {

    /**
     * 对账单列表
     */
    private List<ReconciliationDetail> details;

    public List<ReconciliationDetail> getDetails() {
        return details;
    }

    public void setDetails(List<ReconciliationDetail> details) {
        this.details = details;
    }
}
