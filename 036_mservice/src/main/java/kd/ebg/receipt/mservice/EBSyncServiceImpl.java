/*
 * Implements the sync service by routing each typed request to the enhanced handler that
 * EBServiceHandlerContainer picks from the request header, then casting the generic EBResponse to
 * the type the method declares. The string entry point works differently: it parses JSON into a
 * map, passes it to EBGateway's custom service, and serializes the ApiResult back to JSON. The
 * container must have been initialised before any call, because a lookup for an unregistered name
 * throws a pre-check exception.
 */
package kd.ebg.receipt.mservice;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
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
import kd.ebg.receipt.mservice.api.EBSyncService;
import kd.ebg.receipt.mservice.boot.handler.EBServiceHandlerContainer;

public class EBSyncServiceImpl implements EBSyncService {

    /**
     * 以 JSON 字符串传参的自定义服务入口
     * @param request
     * @return
     */
    public String receiptService(String request) {
        // JSON.parse returns a map only when the text is a JSON object; a JSON array or a scalar
        // fails this cast with ClassCastException.
        Map<String, Object> params = (Map) JSON.parse(request);
        ApiResult result = EBGateway.getInstance().doCustomService(params);
        String response = JSON.toJSONString(result);
        return response;
    }

    @Override
    //balanceReconciliationQuery
    public QueryBalanceReconciliationResponse balanceReconciliationQuery(QueryBalanceReconciliationRequest queryBalanceReconciliationRequest) {
        // The handler is chosen from the header's operation name, or its biz type, and not from
        // which service method was called, so this cast succeeds only if configuration maps that
        // name to a handler returning this response type.
        return (QueryBalanceReconciliationResponse) EBServiceHandlerContainer.getHandlerEnhance(queryBalanceReconciliationRequest).handle(queryBalanceReconciliationRequest);
    }

    /**
     * 明细下载
     * @param request
     * @return
     */
    @Override
    public DetailResponse detail(DetailRequest request) {
        // As in every typed method here, a handler returning another EBResponse subtype raises
        // ClassCastException at this cast.
        DetailResponse response = (DetailResponse) EBServiceHandlerContainer.getHandlerEnhance(request).handle(request);
        return response;
    }

    @Override
    public QueryReceiptResponse receipt(QueryReceiptRequest request) {
        return (QueryReceiptResponse) EBServiceHandlerContainer.getHandlerEnhance(request).handle(request);
    }

    @Override
    public QueryReceiptResponse reconciliation(QueryReceiptRequest request) {
        // Takes the same request and response types as receipt; which handler runs depends only on
        // the operation name the caller puts in the header.
        return (QueryReceiptResponse) EBServiceHandlerContainer.getHandlerEnhance(request).handle(request) ;
    }

    @Override
    public EBResponse customize(EBRequest request) {
        // No cast is applied, so whatever EBResponse the handler returns is passed back unchanged.
        return EBServiceHandlerContainer.getHandlerEnhance(request).handle(request);
    }

    /**
     * 回单下载、回单下载任务查询、回单下载任务清理
     */
    @Override
    public QueryReceiptResponse receiptDownload(QueryReceiptRequest request) {
        return (QueryReceiptResponse) EBServiceHandlerContainer.getHandlerEnhance(request).handle(request);
    }

    /**
     * 余额对账明细下载
     */
    @Override
    public BalanceReconciliationResponse balanceReconciliate(BalanceReconciliationRequest request) {
        return (BalanceReconciliationResponse) EBServiceHandlerContainer.getHandlerEnhance(request).handle(request);
    }

}
