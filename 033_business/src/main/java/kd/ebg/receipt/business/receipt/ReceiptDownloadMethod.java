/*
 * Lets a client trigger the receipt download schedule job by hand. After the access check, the
 * request's extData is handed to the job under the key type. The job's execute is called directly
 * on the current thread with the current RequestContext. The returned response is a new, empty
 * QueryReceiptResponse; nothing from the job's run is copied into it.
 */
package kd.ebg.receipt.business.receipt;

import com.google.common.collect.Maps;

import java.net.MalformedURLException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.ebg.receipt.business.receipt.schedule.test.ReceiptTestScheduleJob;
import kd.ebg.receipt.business.receipt.utils.AccessUtils;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponse;
import kd.ebg.receipt.common.framework.biz.EBServiceMethod;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class ReceiptDownloadMethod implements EBServiceMethod<QueryReceiptRequest, QueryReceiptResponse> {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptDownloadMethod.class);

    @Override
    public QueryReceiptResponse executeClientRequest(QueryReceiptRequest request, EBContext ctx) throws MalformedURLException {
        AccessUtils.checkQueryAllowed(ctx);

        QueryReceiptResponse queryReceiptResponse = new QueryReceiptResponse();
        String type = request.getExtData();
        //启动回单下载调度任务
        AbstractTask task = new ReceiptTestScheduleJob();
        RequestContext requestContext = RequestContext.get();
        // Only one entry is put, so the expected size of 16 is just spare capacity.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("type", type);
        //手动执行
        task.execute(requestContext, map);

        return queryReceiptResponse;
    }

    public boolean needCheckAccNo() {
        return true;
    }

    public String bizName() {
        return "receiptDownload";
    }
}
