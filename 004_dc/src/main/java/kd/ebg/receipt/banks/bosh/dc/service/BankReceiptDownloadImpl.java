/*
 * Handles the DOWNLOADING stage of a receipt task without contacting the bank. The files were
 * already saved by the fetch-list stage, so this class loads every download record stored under
 * the task ID and returns them as the result. The two service fields are filled from the Spring
 * context by init, which doBiz calls first.
 */
package kd.ebg.receipt.banks.bosh.dc.service;

import java.time.LocalDate;
import java.util.ArrayList;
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

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    /**
     * The services are public instance fields and stay null until init runs.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;

    /**
     * Looks up both services from the Spring context. The request argument is not used.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // Claims the task only when the request is non-null and its status is DOWNLOADING. A null
        // request or status is rejected rather than allowed to throw.
        if (request == null) return false;

        Integer status = request.getTaskStatus();
        if (status == null) return false;
        if (status != TaskStatus.DOWNLOADING.getId()) return false;

        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // Must run before the lookup below, because downloadListDetailService is null until init
        // sets it.
        init(request);
        long taskId = request.getTaskId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();

        // Records are keyed by the task ID used as their reference ID.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);

        List<DownloadListDetail> result = new ArrayList<>(16);

        // Logs the account, date and record count so an empty result can be traced.
        logger.info(">>>>>>>>>上海银行-{}-{}-回单记录数量：{}", accNo, transDate, downloadListDetails.size());
        //文件已在获取列表时下载，这里返回任务下的全部记录
        result.addAll(downloadListDetails);
        // Returns success even when the task has no records, in which case the list is empty.
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Business code under which this handler is identified; it differs from the fetch-list
        // handler's code.
        return "BOSH_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单文件下载", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-bosh-dc", new Object[0]);
    }
}
