/*
 * Shared frame for the steps of a statement task. match loads the task by the request's id and
 * lets the subclass accept it by status. subProcess sets up the bank context around doTask and
 * records any failure on the task. Helpers give subclasses status saves, a bank request holding
 * the task's stored rows, and saveDetails to store what a bank step returns. The loaded task lives
 * in a field, so match must run on the same instance before subProcess.
 */
package kd.ebg.receipt.business.receipt.impl.task.reconciliation;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.impl.task.AbstractReceiptTask;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Base of the steps of one statement download task (reconcilia_download_task). match loads the
 * task and accepts it by its current status; a step that fails leaves the task RETRYING with the
 * reason, for the statement status job to retry.
 */
public abstract class AbstractReconciliationTask extends AbstractReceiptTask {

    /**
     * Set by match and read by every other method; it is null until match finds the task.
     */
    protected ReconciliationInfo task;

    public AbstractReconciliationTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    protected abstract boolean matchTask(ReconciliationInfo task);

    protected abstract void doTask();

    @Override
    public boolean match() {
        Long taskId = receiptHandlerRequest.getTaskId();
        // A request without a task id matches nothing.
        if (taskId == null) {
            return false;
        }
        task = getTaskService().findById(taskId);
        // An unknown id yields no task and so no match.
        return task != null && matchTask(task);
    }

    @Override
    public void subProcess() {
        try {
            // The context comes from the task's bank version and login and is built before doTask
            // runs.
            initContext(task.getBankVersionId(), getBankLoginId(task.getBankLoginId()), PropertiesOptions.RECONCILIATION_BIZ_NAME);
            doTask();
        } catch (Throwable e) {
            // Throwable, not only Exception, is caught, so errors as well leave the task saved
            // with a reason and a completion time.
            logger.error("对账单任务：" + task.getId() + "-账号：" + task.getAccNo() + "-日期：" + task.getTransDate() + " 处理失败：" + e.getMessage(), e);
            task.setStatus(TaskStatus.RETRYING.getId());
            task.setExpmsg(getFailMsg(e));
            task.setCompleteTime(LocalDateTime.now());
            getTaskService().update(task);
        } finally {
            // Runs on both paths, after the failure save as well.
            destroyContext();
        }
    }

    protected void updateStatus(TaskStatus status) {
        // The whole task is saved, so fields a step set on it before this call are persisted too.
        task.setStatus(status.getId());
        getTaskService().update(task);
    }

    protected BankReconciliationHandleRequest buildBankRequest(TaskStatus status) {
        BankReconciliationHandleRequest request = new BankReconciliationHandleRequest();
        request.setTaskStatus(status.getId());
        request.setAccNo(task.getAccNo());
        request.setTransDate(task.getTransDate());
        request.setBankLoginId(getBankLoginId(task.getBankLoginId()));
        request.setBankVersionId(task.getBankVersionId());
        request.setTask(task);
        // Rows are read fresh from storage when the request is built, so the bank step sees what
        // is already listed.
        request.setDetails(getDetailRepository().findByRefid(task.getId()));
        return request;
    }

    /**
     * Makes the stored statement rows of the task the ones a bank step returned: a returned row
     * without an id takes the place of the stored row of the same file name (keeping its upload
     * state), stored rows no longer returned are deleted unless already uploaded. Rows get the
     * task's account, date, bank and tenant, and the given status unless the bank marked them
     * FAILED.
     *
     * @return the number of rows not marked FAILED
     */
    protected int saveDetails(List<ReconciliationDetail> result, TaskStatus status) {
        ReconciliationDownloadListDetailRepository detailRepository = getDetailRepository();
        // Stored rows indexed two ways: by id, and by file name.
        Map<Long, ReconciliationDetail> storedById = new HashMap<>(16);
        Map<String, ReconciliationDetail> storedByName = new HashMap<>(16);
        for (ReconciliationDetail stored : detailRepository.findByRefid(task.getId())) {
            storedById.put(stored.getId(), stored);
            // When stored rows share a file name, the first one read is indexed.
            storedByName.putIfAbsent(stored.getFileName(), stored);
        }
        List<ReconciliationDetail> toSave = new ArrayList<>(16);
        List<ReconciliationDetail> toUpdate = new ArrayList<>(16);
        int num = 0;
        if (result != null) {
            for (ReconciliationDetail detail : result) {
                if (detail == null) {
                    continue;
                }
                // A nonzero id marks an existing row. Removing it from storedById keeps it off the
                // delete list.
                if (detail.getId() != 0) {
                    storedById.remove(detail.getId());
                } else {
                    ReconciliationDetail stored = storedByName.get(detail.getFileName());
                    // The remove also makes sure a stored row is claimed only once. If two
                    // returned rows share a name, or the stored row was already claimed by id, the
                    // later row keeps id 0 and is inserted.
                    if (stored != null && storedById.remove(stored.getId()) != null) {
                        // Carrying over the upload fields keeps a re-listed file that is already
                        // uploaded from being sent again.
                        detail.setId(stored.getId());
                        detail.setUploadFlag(stored.getUploadFlag());
                        detail.setUploadFileName(stored.getUploadFileName());
                        detail.setUploadRedo(stored.getUploadRedo());
                        detail.setUploadExpMsg(stored.getUploadExpMsg());
                        detail.setFeedResult(stored.getFeedResult());
                    }
                }
                detail.setRefid(task.getId());
                detail.setAccNo(task.getAccNo());
                detail.setTransDate(task.getTransDate());
                detail.setBankVersionId(task.getBankVersionId());
                detail.setBankLoginId(task.getBankLoginId());
                detail.setCustomNo(task.getCustomNo());
                detail.setCompleteTime(LocalDateTime.now());
                // FAILED rows keep their status and are not counted. For example, 3 returned rows
                // with 1 FAILED return 2.
                if (!Objects.equals(detail.getStatus(), TaskStatus.FAILED.getId())) {
                    detail.setStatus(status.getId());
                    num++;
                }
                // New rows, and rows whose state was not carried over, start UN_UPLOAD.
                if (detail.getUploadFlag() == null) {
                    detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                }
                // An id of 0 means the row is not stored yet.
                if (detail.getId() == 0) {
                    toSave.add(detail);
                } else {
                    toUpdate.add(detail);
                }
            }
        }
        List<Long> toDelete = new ArrayList<>(16);
        // What remains in storedById are stored rows the bank no longer returned.
        for (ReconciliationDetail stored : storedById.values()) {
            // Uploaded rows are kept, so the record of a file already sent survives.
            if (!Objects.equals(stored.getUploadFlag(), UploadStatusEnum.UPLOAD_SUCCESS.getId())) {
                toDelete.add(stored.getId());
            }
        }
        if (!toUpdate.isEmpty()) {
            // Updates run first, then inserts, then deletes. Only the update is guarded for an
            // empty list.
            detailRepository.updateAll(toUpdate);
        }
        detailRepository.saveAll(toSave);
        detailRepository.deleteAllByIds(toDelete);
        logger.info("对账单任务：{}-日期：{} 保存对账单明细 新增：{} 更新：{} 删除：{}", task.getId(), task.getTransDate(),
                toSave.size(), toUpdate.size(), toDelete.size());
        return num;
    }

    protected ReconciliationDownloadTaskService getTaskService() {
        // The bean is looked up on each call.
        return SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);
    }

    protected ReconciliationDownloadListDetailRepository getDetailRepository() {
        return SpringContextUtil.getBean(ReconciliationDownloadListDetailRepository.class);
    }
}
