package kd.ebg.receipt.mservice.api;

import kd.ebg.receipt.common.entity.EBRequest;
import kd.ebg.receipt.common.entity.EBResponse;
import kd.ebg.receipt.common.entity.biz.detail.DetailRequest;
import kd.ebg.receipt.common.entity.biz.detail.DetailResponse;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponse;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationResponse;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationResponse;

/**
 * 定义一些同步访银行的方法，核对账，定制化的一些方法等。
 *
 */
public interface EBSyncService {

	/**
	 * 查询流水
	 */
	DetailResponse detail(DetailRequest request);

	/**
	 * 查询回单
	 */
	QueryReceiptResponse receipt(QueryReceiptRequest request);

	/**
	 * 余额调节表
	 */
	QueryReceiptResponse reconciliation(QueryReceiptRequest request);

    /**
     * 电子回单下载
     */
    QueryReceiptResponse receiptDownload(QueryReceiptRequest request);

	/**
	 * 定制化的一些需求
	 */
	EBResponse customize(EBRequest request);

    /**
     * 业务处理
     */
    String receiptService(String param);

    /**
     * 查询余额调节结果
     */
    QueryBalanceReconciliationResponse balanceReconciliationQuery(QueryBalanceReconciliationRequest dcRequest);

	/**
	 * 余额调节
	 */
	BalanceReconciliationResponse balanceReconciliate(BalanceReconciliationRequest request);
}
