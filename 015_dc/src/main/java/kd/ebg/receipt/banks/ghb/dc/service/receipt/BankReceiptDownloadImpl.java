/*
 * Handles the download stage of a receipt task for this bank version. It accepts only tasks whose
 * status is DOWNLOADING. It then looks up the Spring beans it needs and returns the download-list
 * details already stored against the task ID. No bank call is made in this class.
 */
package kd.ebg.receipt.banks.ghb.dc.service.receipt;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.ghb.dc.constants.GhbDcConstants;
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

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    public DownloadListDetailService downloadListDetailService;

    public EBCReceiptInfoJsonService receiptInfoJsonService;

    /**
     * Looks up both services from the Spring context. doBiz calls this first, so the fields stay
     * null until a request is handled.
     */
    public void init(BankReceiptHandleRequest handleRequest) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest bankReceiptHandleRequest) {
        // A null request, a null status or any status other than DOWNLOADING means another handler
        // should take the task.
        if (bankReceiptHandleRequest == null) {
            return false;
        }
        Integer status = bankReceiptHandleRequest.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest handleRequest) {
        init(handleRequest);
        long taskId = handleRequest.getTaskId();
        // Details are selected with the task ID as reference ID. An empty list is still returned
        // as a success, unlike in the fetch-list stage.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        return BankReceiptHandleResponseEB.success(downloadListDetails);
    }

    @Override
    public String getDeveloper() {
        return "dev01";
    }

    @Override
    public String getBizCode() {
        // The biz code is the version ID plus a suffix, giving GHB_DC_BankReceiptDownload.
        return GhbDcConstants.VERSION_ID
                + "_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        // The localized pattern has one %s, which is filled with the localized version name.
        return String.format(ResManager.loadKDString("%s回单文件下载",
                "BankReceiptDownloadImpl_1","ebg-receipt-banks-ghb-dc",
                new Object[]{}),
                GhbDcConstants.VERSION_NAME);
    }
}
