/*
 * Maps a handler type to a task built fresh on each call, so no task object is reused between
 * requests. Receipt downloads and statement downloads are the only two-link chains, and every
 * other type gets a single task.
 */
package kd.ebg.receipt.business.receipt.framework;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.ReconciliationHandlerType;
import kd.ebg.receipt.business.receipt.impl.task.CreateReceiptTask;
import kd.ebg.receipt.business.receipt.impl.task.DownloadTask;
import kd.ebg.receipt.business.receipt.impl.task.FetchListTask;
import kd.ebg.receipt.business.receipt.impl.task.IntegrityTask;
import kd.ebg.receipt.business.receipt.impl.task.MatchTask;
import kd.ebg.receipt.business.receipt.impl.task.UploadTask;
import kd.ebg.receipt.business.receipt.impl.task.reconciliation.ReconciliationDownloadTask;
import kd.ebg.receipt.business.receipt.impl.task.reconciliation.ReconciliationFetchListTask;
import kd.ebg.receipt.business.receipt.impl.task.reconciliation.ReconciliationUploadTask;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

/**
 * Builds the task (chain of TaskActuator links) that runs one ReceiptHandlerRequest, chosen by
 * the request's handler type. A download runs the fetch-list step and then the download step;
 * each link takes the task only in the status it handles, so a task picked up in COMPLETED
 * skips the fetch-list step.
 */
public class TaskFactory {

    /**
     * Tests the type against each name in turn and returns at the first match; a type that matches
     * none ends in a service exception naming the type.
     */
    public static TaskActuator getTask(ReceiptHandlerRequest request) {
        String type = request.getType();
        // CREATE and TODAY_CREATE share one task class, and the request passed in keeps its
        // original type, so the task can still tell them apart.
        if (Objects.equals(type, HandlerType.CREATE.getName()) || Objects.equals(type, HandlerType.TODAY_CREATE.getName())) {
            return new CreateReceiptTask(request);
        }
        if (Objects.equals(type, HandlerType.DOWNLOAD.getName()) || Objects.equals(type, HandlerType.TODAY_DOWNLOAD.getName())) {
            FetchListTask fetchListTask = new FetchListTask(request);
            // DownloadTask receives both the request and the fetch-list task it follows, and
            // becomes that task's next handler; for example, type DOWNLOAD returns a FetchListTask
            // whose next handler is this DownloadTask.
            fetchListTask.setNextHandler(new DownloadTask(request, fetchListTask));
            return fetchListTask;
        }
        if (Objects.equals(type, HandlerType.INTEGRITY.getName())) {
            return new IntegrityTask(request);
        }
        if (Objects.equals(type, HandlerType.MATCH.getName())) {
            return new MatchTask(request);
        }
        if (Objects.equals(type, HandlerType.UPLOAD.getName())) {
            return new UploadTask(request);
        }
        // Checked after the receipt types, so if a statement type shared a name with a receipt
        // type, the receipt branch would win.
        if (Objects.equals(type, ReconciliationHandlerType.DOWNLOAD.getName())) {
            ReconciliationFetchListTask fetchListTask = new ReconciliationFetchListTask(request);
            fetchListTask.setNextHandler(new ReconciliationDownloadTask(request, fetchListTask));
            return fetchListTask;
        }
        if (Objects.equals(type, ReconciliationHandlerType.UPLOAD.getName())) {
            return new ReconciliationUploadTask(request);
        }
        // The message template is loaded through ResManager, and the type is filled into its %s.
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未找到任务类型[%s]的处理任务", "TaskFactory_0", "ebg-receipt-business", new Object[0]), type));
    }
}
