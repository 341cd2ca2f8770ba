/*
 * Runs the list step of a receipt task whose status is PROCESSING. It asks ReceiptCreateImpl,
 * through the IBankReceipt interface, to produce a receipt file for the request's account and
 * date. It then returns a single DownloadListDetail whose link and name are both the path the bank
 * call returned. isBreak returns true.
 */
package kd.ebg.receipt.banks.zrc.dc.service.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zrc.dc.service.receipt.api.ReceiptCreateImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    public BankReceiptFetchListImpl() {
    }

    /**
     * Mirrors the download handler's check but against PROCESSING; a null request or status
     * declines the task.
     */
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        } else {
            Integer status = request.getTaskStatus();
            if (status == null) {
                return false;
            } else if (status != TaskStatus.PROCESSING.getId()) {
                return false;
            } else {
                return true;
            }
        }
    }

    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request)  {
        // The id is unboxed and discarded, so a null task id throws a NullPointerException here.
        request.getTaskId().longValue();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        List<DownloadListDetail> result = new ArrayList<>(16);
        IBankReceipt iBankReceipt = new ReceiptCreateImpl();
        // Only the account and the date are forwarded; the task id and the bank login are not.
        BankReceiptRequest request1 = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).build();
        // The cast through Object narrows the framework's return value; any other runtime type
        // fails with ClassCastException.
        BankReceiptResponseEB responseEB = (BankReceiptResponseEB) (Object) iBankReceipt.doBiz(request1);
        // The data is expected to be the String path of the produced file.
        String filePath = (String) responseEB.getData();
        DownloadListDetail downloadListDetail = new DownloadListDetail();
        // Link and name are set to the same path, so the download step's rename keeps the same
        // name.
        downloadListDetail.setFileLink(filePath);
        downloadListDetail.setFileName(filePath);
        // The list always holds exactly this one entry, even when the path is null; the download
        // step then skips a null or empty link.
        result.add(downloadListDetail);

        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空","BankReceiptFetchListImpl_0","ebg-receipt-banks-zrc-dc",new Object[0]));
        } else {
            return BankReceiptHandleResponseEB.success(result);
        }
    }

    public boolean isBreak() {
        return true;
    }

    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        // Distinct from the download handler's ZRC_BankReceiptDownload code, so the two steps are
        // registered separately.
        return "ZRC_BankReceiptFetchList";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表","BankReceiptFetchListImpl_1","ebg-receipt-banks-zrc-dc",new Object[0]);
    }
}
