/*
 * Runs one receipt-pipeline step for each scheduler call. execute binds the scheduler's
 * RequestContext to the thread when none is bound, reads the string parameter "type", and
 * getHandler maps it to a newly built handler whose process() does the work. Names are checked
 * against HandlerType, then ReconciliationHandlerType, then MonitorHandlerType. A name that
 * matches none of them fails before any handler runs.
 */
package kd.ebg.receipt.business.receipt.schedule.test;

import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.MonitorHandlerType;
import kd.ebg.receipt.business.receipt.entity.ReconciliationHandlerType;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.impl.handler.CreateTaskHandler;
import kd.ebg.receipt.business.receipt.impl.handler.DownLoadTaskHandler;
import kd.ebg.receipt.business.receipt.impl.handler.IntegrityHandler;
import kd.ebg.receipt.business.receipt.impl.handler.MatchHandler;
import kd.ebg.receipt.business.receipt.impl.handler.RetryHandler;
import kd.ebg.receipt.business.receipt.impl.handler.TaskStatusHandler;
import kd.ebg.receipt.business.receipt.impl.handler.UploadHandler;
import kd.ebg.receipt.business.receipt.impl.handler.monitor.ConnectMonitorHandler;
import kd.ebg.receipt.business.receipt.impl.handler.monitor.ReceiptDeletionReportMonitorHandler;
import kd.ebg.receipt.business.receipt.impl.handler.reconciliation.ReconciliationCreateHandler;
import kd.ebg.receipt.business.receipt.impl.handler.reconciliation.ReconciliationDownloadHandler;
import kd.ebg.receipt.business.receipt.impl.handler.reconciliation.ReconciliationUploadHandler;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

/**
 * Scheduled job of the receipt pipeline: runs, once, the handler of the handler type given in the
 * parameter "type" (a HandlerType, ReconciliationHandlerType or MonitorHandlerType name). Handlers
 * that hand out tasks return once the tasks are submitted to the thread pools.
 */
public class ReceiptTestScheduleJob extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // An already bound context is kept. The scheduler's context is bound only when the thread
        // has none and one was passed, so code on this thread that calls RequestContext.get() sees
        // it.
        if (RequestContext.get() == null && requestContext != null) {
            RequestContext.set(requestContext);
        }
        // A null map or a missing key gives a null type, which matches no handler name and ends in
        // the unsupported-type exception.
        String type = map == null ? null : (String) map.get("type");
        // Each run builds a new handler instance, so no handler state carries over between runs.
        getHandler(type).process();
    }

    /**
     * Compares the type, exactly and case-sensitively, with each constant's getName() in the order
     * written, and the first equal name decides. For example, the name of
     * HandlerType.TODAY_DOWNLOAD skips the two create checks and yields a DownLoadTaskHandler
     * built with that same name.
     */
    private ScheduleHanlder getHandler(String type) {
        // One handler class serves both names, and the matched name itself goes to the
        // constructor.
        if (Objects.equals(HandlerType.CREATE.getName(), type) || Objects.equals(HandlerType.TODAY_CREATE.getName(), type)) {
            return new CreateTaskHandler(type);
        }
        if (Objects.equals(HandlerType.DOWNLOAD.getName(), type) || Objects.equals(HandlerType.TODAY_DOWNLOAD.getName(), type)) {
            return new DownLoadTaskHandler(type);
        }
        if (Objects.equals(HandlerType.STATUS.getName(), type)) {
            return new TaskStatusHandler(type);
        }
        if (Objects.equals(HandlerType.INTEGRITY.getName(), type)) {
            return new IntegrityHandler(type);
        }
        if (Objects.equals(HandlerType.MATCH.getName(), type)) {
            return new MatchHandler(type);
        }
        if (Objects.equals(HandlerType.UPLOAD.getName(), type)) {
            return new UploadHandler(type);
        }
        if (Objects.equals(HandlerType.RETRY.getName(), type)) {
            return new RetryHandler(type);
        }
        if (Objects.equals(ReconciliationHandlerType.CREATE.getName(), type)) {
            return new ReconciliationCreateHandler(type);
        }
        if (Objects.equals(ReconciliationHandlerType.STATUS.getName(), type)) {
            // Fully qualified because the receipt TaskStatusHandler imported above has the same
            // simple name.
            return new kd.ebg.receipt.business.receipt.impl.handler.reconciliation.TaskStatusHandler(type);
        }
        if (Objects.equals(ReconciliationHandlerType.DOWNLOAD.getName(), type)) {
            return new ReconciliationDownloadHandler(type);
        }
        if (Objects.equals(ReconciliationHandlerType.UPLOAD.getName(), type)) {
            return new ReconciliationUploadHandler(type);
        }
        if (Objects.equals(MonitorHandlerType.CONNECT.getName(), type)) {
            return new ConnectMonitorHandler(type);
        }
        if (Objects.equals(MonitorHandlerType.RECEIPT_DELETION_REPORT.getName(), type)) {
            return new ReceiptDeletionReportMonitorHandler(type);
        }
        // The message template is loaded by resource ID and then formatted with the type, so a
        // null type prints as "null".
        throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("不支持的任务类型:%s", "ReceiptTestScheduleJob_0", "ebg-receipt-business", new Object[0]), type));
    }
}
