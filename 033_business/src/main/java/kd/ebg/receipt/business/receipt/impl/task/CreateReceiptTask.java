/*
 * Runs as one pool task for a single bank login and date. It reads the tenant, bank, login, batch
 * and date from its request and binds the login's EBContext. It then saves one new task row per
 * account returned by getNeedCreateTaskBankAcntList, and finally calls handleReceiptInfo for the
 * day's batch. Failures are only logged, and the context is removed in finally whether the run
 * succeeds or not.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Creates the receipt download tasks of one bank login and business date: one task (CREATE) per
 * receipt account of the login that has none yet for the bank and date, all in the request's
 * batch; today's tasks (today_create) carry the today flag. Then refreshes the day's receipt
 * summary.
 */
public class CreateReceiptTask extends AbstractReceiptTask {

    public CreateReceiptTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    public boolean match() {
        // Always true, because the request alone defines the work: there is no stored task to load
        // and no status to check.
        return true;
    }

    @Override
    public void subProcess() {
        String customId = getCustomId();
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        // The login comes straight from the request, without the getBankLoginId fallback, since
        // there is no stored task to fall back on.
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String batchNo = receiptHandlerRequest.getBatchSeqId();
        LocalDate transDate = LocalDateUtil.parserDate(receiptHandlerRequest.getTransDate());
        // A request of type TODAY_CREATE gives every task it creates todaysFlag 1; a request of
        // any other type gives 0.
        boolean isToday = Objects.equals(receiptHandlerRequest.getType(), HandlerType.TODAY_CREATE.getName());
        try {
            initContext(bankVersionId, bankLoginId, PropertiesOptions.RECEIPT_BIZ_NAME);
            DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
            List<BankAcnt> bankAcntList = new ReceiptCommonAipUtil().getNeedCreateTaskBankAcntList(bankVersionId, bankLoginId, transDate);
            for (BankAcnt bankAcnt : bankAcntList) {
                DownloadListTask task = new DownloadListTask();
                task.setCustomNo(customId);
                task.setBankVersionId(bankVersionId);
                task.setBankLoginId(bankLoginId);
                task.setAccNo(bankAcnt.getAccNo());
                task.setBatchNo(batchNo);
                task.setTransDate(transDate);
                task.setStatus(TaskStatus.CREATE.getId());
                // New tasks start with no redo and with zero receipt and transaction detail
                // counters; later steps fill these in.
                task.setRedo(0);
                task.setTodaysFlag(isToday ? 1 : 0);
                task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                task.setDetailFlag(DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
                task.setReceiptNum(0);
                task.setTxDetailNum(0);
                // Each task is saved on its own, so a failure partway keeps the tasks already
                // saved and skips the summary refresh below.
                downloadTaskService.save(task);
            }
            logger.info("创建回单任务-银行：{}-银行登录：{}-日期：{}-任务数：{}", bankVersionId, bankLoginId, transDate, bankAcntList.size());
            ReceiptCommonAipUtil.handleReceiptInfo(customId, bankVersionId, batchNo, transDate, true);
        } catch (Throwable e) {
            logger.error("创建回单任务失败-银行：" + bankVersionId + "-银行登录：" + bankLoginId + "-日期：" + transDate + "：" + e.getMessage(), e);
        } finally {
            destroyContext();
        }
    }
}
