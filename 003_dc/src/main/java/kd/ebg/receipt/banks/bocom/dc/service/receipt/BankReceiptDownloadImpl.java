/*
 * Handles BOCOM_DC receipt tasks that are in the downloading state by returning the download-list
 * details already stored for the task. match filters requests by task status. doBiz gets its
 * services from the Spring context through init, loads the details keyed by the task id, and fails
 * when there are none. It sends no request to the bank itself.
 */
package kd.ebg.receipt.banks.bocom.dc.service.receipt;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    /**
     * Set by init from the Spring context and null until then, which is why doBiz calls init
     * before using it.
     */
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;

    /**
     * 从Spring容器获取所需的服务
     *
     * @param request
     */
    @Override
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or a null status is rejected before the status comparison.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Only the DOWNLOADING status id matches; every other status returns false.
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // Calling init here sets both services even when the caller has not called init first.
        init(request);
        long taskId = request.getTaskId();

        // The task id is used as the reference id; for task 42 this returns the detail rows whose
        // reference is 42.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);

        // An empty list counts as a failure: a ReceiptException is thrown instead of a success
        // response that carries no files.
        if (downloadListDetails.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-bocom-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(downloadListDetails);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Business code for this handler, prefixed with the channel's version ID BOCOM_DC.
        return "BOCOM_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交通银行直连版回单文件下载", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-bocom-dc", new Object[0]);
    }


}
