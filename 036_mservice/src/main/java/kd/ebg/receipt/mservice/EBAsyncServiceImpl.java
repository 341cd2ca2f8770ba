/*
 * Answers asynchronous detail requests by asking EBServiceHandlerContainer for the handler that
 * fits the request, then returning that handler's result cast to DetailResponse.
 */
package kd.ebg.receipt.mservice;

import kd.ebg.receipt.common.entity.biz.detail.DetailRequest;
import kd.ebg.receipt.common.entity.biz.detail.DetailResponse;
import kd.ebg.receipt.mservice.api.EBAsyncService;
import kd.ebg.receipt.mservice.boot.handler.EBServiceHandlerContainer;

public class EBAsyncServiceImpl implements EBAsyncService {
    @Override
    public DetailResponse detailAsync(DetailRequest request) {
        return (DetailResponse) EBServiceHandlerContainer.getHandlerEnhance(request).handle(request);
    }
}
