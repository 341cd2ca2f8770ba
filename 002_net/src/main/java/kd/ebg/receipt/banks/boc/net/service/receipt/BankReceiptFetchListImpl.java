/*
 * Builds the receipt file list for a task whose status is PROCESSING. It asks
 * BankReceiptNameApiImpl for the single receipt file name of the account and transaction date, and
 * returns it as one DownloadListDetail whose file name and link are both that name. An empty name
 * or any failure in the bank call ends in a ReceiptException. init must run first to set the
 * detail service; doBiz calls it itself.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.service.receipt.api.BankReceiptNameApiImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    public DownloadListDetailService downloadListDetailService;


    /**
     * Returns false in a test environment and true otherwise.
     */
    public boolean isBreak() {
        if (FileCommonUtils.isTestEnv())
            return false;
        return true;
    }

    /**
     * Only sets the detail service; the request is not used.
     */
    public void init(BankReceiptHandleRequest receiptHandleRequest) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    /**
     * Accepts only requests whose task status equals the PROCESSING id; a null request or status
     * returns false.
     */
    @Override
    public boolean match(BankReceiptHandleRequest receiptHandleRequest) {
        if (receiptHandleRequest == null)
            return false;
        Integer status = receiptHandleRequest.getTaskStatus();
        if (status == null) return false;
        if (status != TaskStatus.PROCESSING.getId()) return false;

        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = request.getBankLoginId();
        String customId = EBContext.getContext().getCustomID();
        logger.info("中国银行-获取回单文件列表-租户号-{}-调度账号:{} bankLoginId:{}", customId, accNo, bankLoginId);
        List<DownloadListDetail> result = new ArrayList<>(16);

        try {
            logger.info("调度账号:{} 调度日期：{}", accNo, LocalDateUtil.formatDate(transDate));
            BankReceiptRequest receiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).build();
            IBankReceipt iBankReceipt = new BankReceiptNameApiImpl();
            // The response data is expected to be the file name as a String; another type would
            // fail the cast below and be caught.
            BankReceiptResponseEB receiptResponseEB = (BankReceiptResponseEB) (Object) iBankReceipt.doBiz(receiptRequest);
            String fileName = (String) receiptResponseEB.getData();
            // An empty name is an error, not an empty list; the exception thrown here is caught
            // and wrapped again below.
            if (EBGStringUtils.isEmpty(fileName)) {
                logger.info("本次任务获取到回单文件名为空");
                throw new ReceiptException(ResManager.loadKDString("银行返回报文的回单文件名为空", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-boc-net", new Object[0]));
            }
            logger.info("获取到回单文件名:" + fileName);
            DownloadListDetail detail = new DownloadListDetail();
            // New row: query flag "0", blank error message and no completion time yet.
            detail.setQueryFlag("0");
            detail.setExpmsg("");
            detail.setCompleteTime(null);
            detail.setFileName(fileName);
            detail.setFileLink(fileName);
            result.add(detail);
        } catch (Exception e) {
            // Every failure, including the empty-name case, is rethrown as a ReceiptException
            // wrapping the original.
            logger.error("获取回单下载列表发生异常.", e.getMessage());
            throw new ReceiptException(e);
        }

        if (result.size() == 0)
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptFetchListImpl_1", "ebg-receipt-banks-boc-net", new Object[0]));

        return BankReceiptHandleResponseEB.success(result);
    }


    public String getDeveloper() {
        return null;
    }

    /**
     * Identifier under which this list-fetch handler is registered.
     */
    public String getBizCode() {
        return "BOC_NET_RECEIPT_FETCH";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("获取中国银行回单文件列表", "BankReceiptFetchListImpl_2", "ebg-receipt-banks-boc-net", new Object[0]);
    }
}
