package kd.ebg.receipt.business.receipt.impl.task;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Base of the steps of one receipt download task (receipt_download_task). match loads the task
 * and accepts it by its current status; a step that fails leaves the task RETRYING with the
 * reason, for the status job to retry.
 */
public abstract class AbstractDownloadListTask extends AbstractReceiptTask {

    protected DownloadListTask task;

    public AbstractDownloadListTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    /**
     * Whether this step takes the task in its current state.
     */
    protected abstract boolean matchTask(DownloadListTask task);

    /**
     * The step's work on the task; the EBContext of the task's bank login is set.
     */
    protected abstract void doTask();

    @Override
    public boolean match() {
        Long taskId = receiptHandlerRequest.getTaskId();
        if (taskId == null) {
            return false;
        }
        // The task is read fresh on each match, so the status test sees the stored state and not
        // the state when the task was queued.
        task = getDownloadTaskService().findById(taskId);
        // A deleted task, or a task whose status this step does not take, is skipped and left
        // unchanged.
        return task != null && matchTask(task);
    }

    @Override
    public void subProcess() {
        try {
            initContext(task.getBankVersionId(), getBankLoginId(task.getBankLoginId()), PropertiesOptions.RECEIPT_BIZ_NAME);
            doTask();
        } catch (Throwable e) {
            logger.error("回单任务：" + task.getId() + "-账号：" + task.getAccNo() + "-日期：" + task.getTransDate() + " 处理失败：" + e.getMessage(), e);
            task.setStatus(TaskStatus.RETRYING.getId());
            task.setExpmsg(getFailMsg(e));
            task.setCompleteTime(LocalDateTime.now());
            getDownloadTaskService().update(task);
        } finally {
            // The context is cleared even on failure, because pool threads are reused and a
            // leftover EBContext or MDC would leak into the next task.
            destroyContext();
        }
    }

    /**
     * The whole task bean is written, so anything set on it earlier (receipt count, message,
     * complete time) is saved together with the status.
     */
    protected void updateStatus(TaskStatus status) {
        task.setStatus(status.getId());
        getDownloadTaskService().update(task);
    }

    protected BankReceiptHandleRequest buildBankRequest(TaskStatus status) {
        BankReceiptHandleRequest request = new BankReceiptHandleRequest();
        request.setTaskId(task.getId());
        request.setTaskStatus(status.getId());
        request.setAccNo(task.getAccNo());
        request.setTransDate(task.getTransDate());
        request.setBankLoginId(getBankLoginId(task.getBankLoginId()));
        request.setBankVersionId(task.getBankVersionId());
        return request;
    }

    /**
     * Makes the stored receipt rows of the task the ones a bank step returned. A returned row
     * without an id takes the place of the stored row of the same file name, keeping that row's
     * match and upload state; stored rows the bank no longer returns are deleted, except rows
     * already matched and uploaded. Rows get the task's account, date, bank and tenant, and the
     * given status unless the bank marked them FAILED.
     *
     * @return the number of rows not marked FAILED
     */
    protected int saveDetails(List<DownloadListDetail> result, TaskStatus status) {
        DownloadListDetailRepository detailRepository = SpringContextUtil.getBean(DownloadListDetailRepository.class);
        List<DownloadListDetail> storedDetails = detailRepository.findByRefid(task.getId());
        Map<Long, DownloadListDetail> storedById = new HashMap<>(16);
        Map<String, DownloadListDetail> storedByName = new HashMap<>(16);
        for (DownloadListDetail stored : storedDetails) {
            storedById.put(stored.getId(), stored);
            // When stored rows share a file name, the first one keeps the name. The others can
            // only be kept by id; otherwise they are deleted below.
            storedByName.putIfAbsent(stored.getFileName(), stored);
        }
        // Example: stored A (id 1), B (id 2), and C (id 3, matched and uploaded); the bank returns
        // A and D, both without ids. A takes id 1 and its state, D is inserted, B is deleted, C
        // stays, and 2 is returned if neither is FAILED.
        List<DownloadListDetail> toSave = new ArrayList<>(16);
        List<DownloadListDetail> toUpdate = new ArrayList<>(16);
        int receiptNum = 0;
        if (result != null) {
            for (DownloadListDetail detail : result) {
                if (detail == null) {
                    continue;
                }
                // A returned row that has an id is updated exactly as returned, and its stored
                // match and upload state is not copied.
                if (detail.getId() != 0) {
                    storedById.remove(detail.getId());
                } else {
                    DownloadListDetail stored = storedByName.get(detail.getFileName());
                    // The remove check means a stored row is taken over at most once. A second
                    // returned row with the same name, or a name whose row was already claimed by
                    // id, becomes a new row.
                    if (stored != null && storedById.remove(stored.getId()) != null) {
                        detail.setId(stored.getId());
                        detail.setMatchFlag(stored.getMatchFlag());
                        detail.setDetailId(stored.getDetailId());
                        detail.setDetailNo(stored.getDetailNo());
                        detail.setUploadFlag(stored.getUploadFlag());
                        detail.setUploadFileName(stored.getUploadFileName());
                        detail.setUploadRedo(stored.getUploadRedo());
                        detail.setUploadExpMsg(stored.getUploadExpMsg());
                    }
                }
                detail.setRefid(task.getId());
                detail.setAccNo(task.getAccNo());
                detail.setTransDate(task.getTransDate());
                detail.setBankVersionId(task.getBankVersionId());
                detail.setBankLoginId(task.getBankLoginId());
                detail.setCustomNo(task.getCustomNo());
                detail.setCompleteTime(LocalDateTime.now());
                if (!Objects.equals(detail.getStatus(), TaskStatus.FAILED.getId())) {
                    detail.setStatus(status.getId());
                    receiptNum++;
                }
                // Only rows with no state yet get these defaults; rows that took over a stored row
                // keep its flags.
                if (detail.getMatchFlag() == null) {
                    detail.setMatchFlag(MatchStatusEnum.SATRT.getId());
                }
                if (detail.getUploadFlag() == null) {
                    detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                }
                if (detail.getId() == 0) {
                    toSave.add(detail);
                } else {
                    toUpdate.add(detail);
                }
            }
        }
        // Whatever is still in storedById is a stored row the bank no longer returned.
        List<Long> toDelete = new ArrayList<>(16);
        for (DownloadListDetail stored : storedById.values()) {
            if (Objects.equals(stored.getMatchFlag(), MatchStatusEnum.SUCCESS.getId())
                    && Objects.equals(stored.getUploadFlag(), UploadStatusEnum.UPLOAD_SUCCESS.getId())) {
                continue;
            }
            toDelete.add(stored.getId());
        }
        if (!toUpdate.isEmpty()) {
            detailRepository.updateAll(toUpdate);
        }
        detailRepository.saveAll(toSave);
        if (!toDelete.isEmpty()) {
            detailRepository.deleteAllByIds(toDelete);
            // The parsed receipt json is keyed by detail id, so it is removed for exactly the
            // deleted rows.
            SpringContextUtil.getBean(EBCReceiptInfoJsonService.class).deleteByDetailIdList(toDelete);
        }
        logger.info("回单任务：{}-账号：{}-日期：{} 保存回单明细 新增：{} 更新：{} 删除：{}", task.getId(), task.getAccNo(),
                task.getTransDate(), toSave.size(), toUpdate.size(), toDelete.size());
        return receiptNum;
    }

    /**
     * Sets a counter of receipt_download_task that the task bean does not carry (match_num,
     * upload_num).
     */
    protected void setTaskNum(String field, int num) {
        ReceiptDownloadTaskRepository taskRepository = SpringContextUtil.getBean(ReceiptDownloadTaskRepository.class);
        // The row is read fresh by id. If the row is missing, the counter is silently not set.
        DynamicObject taskObject = taskRepository.findById(task.getId());
        if (taskObject != null) {
            taskObject.set(field, num);
            taskRepository.update(taskObject);
        }
    }

    protected DownloadTaskService getDownloadTaskService() {
        return SpringContextUtil.getBean(DownloadTaskService.class);
    }
}
