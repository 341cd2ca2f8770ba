/*
 * Handles the download stage of a receipt task. match accepts only requests whose task status is
 * DOWNLOADING. doBiz then looks up the Spring services and reads the download details already
 * stored under the task ID. It returns those details as a success response and does no bank call
 * of its own.
 */
package kd.ebg.receipt.banks.zjrc.dc.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * @Description 银行回单文件下载：返回任务下已下载的回单明细
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    private static final String RECEIPTSEPERATOR = "_";

    /**
     * These stay null until init runs. doBiz calls init first, so each request gets its beans from
     * the Spring context.
     */
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or a null status fails the match instead of throwing, so other handlers
        // can be tried.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        /**
         * 查询任务下的回单下载明细
         */
        init(request);
        long taskId = request.getTaskId();
        // The task ID serves as the reference ID for the stored download details. The result is
        // whatever this task already holds; the size is logged below, so a null list would fail
        // there.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        logger.info("浙江农信-{}-{}-{}下载成功的回单数量条数：{}",request.getAccNo(), request.getTransDate(),taskId,downloadListDetails.size());
        // The list is returned as is, so an empty list still gives a success response.
        return BankReceiptHandleResponseEB.success(downloadListDetails);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // This business code identifies the handler, and its description below is localized under
        // BankReceiptDownloadImpl_0.
        return "BOSH_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单文件下载", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-zjrc-dc",
                new Object[0]);
    }
}
