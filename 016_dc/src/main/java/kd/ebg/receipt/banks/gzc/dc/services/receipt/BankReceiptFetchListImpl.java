/*
 * Builds the receipt file list for a task in the processing state. It queries one day's
 * transaction details through DetailImpl and turns each detail into a DownloadListDetail. Each
 * entry gets a PDF file name joined from account, date, sequence, DcFlag, amount and counterparty
 * account, plus a JSON link with TransSeq, DcFlag and fileName. BankReceiptDownloadImpl uses the
 * name to check the backup directory, and DownloadReceiptFileImpl reads the JSON to build its
 * request. An empty detail list raises ReceiptException rather than returning an empty success.
 */
package kd.ebg.receipt.banks.gzc.dc.services.receipt;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.gzc.dc.constants.Constants;
import kd.ebg.receipt.banks.gzc.dc.services.detail.DetailImpl;
import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.bank.info.BankHeader;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 获取回单文件列表。
 * 根据当日交易明细逐笔生成回单文件名及下载参数。
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    private String reciptTypeList;
    public DownloadListDetailService downloadListDetailService ;
    /**
     * The service is fetched from Spring when the handler is constructed, so a Spring context must
     * already be available at that point.
     */
    public BankReceiptFetchListImpl() {
        super();
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    /**
     * Accepts only a non-null request whose task status is non-null and equal to the PROCESSING
     * id. Any other status is left to other handlers.
     */
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }


    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        List<DownloadListDetail> result = new ArrayList<>(16);
        // Detail query for the single day transDate, because getDetailList sets both start and end
        // to that date.
        List<DetailInfo> detailInfos = getDetailList(accNo,transDate);
        // With no details for the day, the task fails with a message that includes the queried
        // date.
        if (detailInfos.size() == 0) {
            throw new ReceiptException(String.format(ResManager.loadKDString("获取下载文件列表为空：查询日期[%s]的交易明细为空","BankReceiptFetchListImpl_4","ebg-receipt-banks-gzc-dc", new Object[0]),transDate));
        } else {
            String transDateStr = LocalDateUtil.formatDate(transDate);
            for (DetailInfo detail : detailInfos) {
                // Field mapping taken as it stands: sequence from getPayBankDetailSeqID, DcFlag
                // from getExplanation, amount from getUseCN. Changing it alters both the file
                // names and the download request parameters.
                String TransSeq = detail.getPayBankDetailSeqID();
                String DcFlag = detail.getExplanation();
                String amount = detail.getUseCN();
                String oppAccNo = detail.getOppAccNo();
                // With separator S, account A, date string D, sequence 0001, DcFlag 1, amount
                // 100.00 and counterparty B, the name is A S D S 0001 S 1 S 100.00 S B.pdf. A null
                // field is appended by StringBuilder as the text "null".
                String fileName = new StringBuilder(accNo).append(Constants.RECEIPTSEPERATOR).append(transDateStr).append(Constants.RECEIPTSEPERATOR).append(TransSeq).append(Constants.RECEIPTSEPERATOR).append(DcFlag).append(Constants.RECEIPTSEPERATOR).append(amount).append(Constants.RECEIPTSEPERATOR).append(oppAccNo).append(".pdf").toString();
                DownloadListDetail downloadListDetail = new DownloadListDetail();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("TransSeq",TransSeq);
                jsonObject.put("DcFlag",DcFlag);
                jsonObject.put("fileName",fileName);
                downloadListDetail.setFileName(fileName);
                // The JSON keys TransSeq, DcFlag and fileName are read back by
                // DownloadReceiptFileImpl.pack and parse, so renaming a key here breaks the
                // download.
                downloadListDetail.setFileLink(jsonObject.toJSONString());
                result.add(downloadListDetail);
            }
        }
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空","BankReceiptFetchListImpl_2","ebg-receipt-banks-gzc-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Builds a detail request whose header carries only the account number and calls DetailImpl
     * directly. It returns the response's detail list unchanged.
     */
    public static List<DetailInfo> getDetailList(String accNo, LocalDate transDate) {
        IDetail detail = new DetailImpl();

        BankDetailRequest request = new BankDetailRequest();

        BankHeader header = new BankHeader();
        BankAcnt acnt = new BankAcnt();
        acnt.setAccNo(accNo);
        header.setAcnt(acnt);
        request.setHeader(header);

        request.setStartDate(transDate);
        request.setEndDate(transDate);

        EBBankDetailResponse ebBankDetailResponse = detail.detail(request);
        List<DetailInfo> detailInfos = ebBankDetailResponse.getDetails();
        return detailInfos;
    }

    public String getDeveloper() {
        return "LW";
    }

    public String getBizCode() {
        return "GZC_BankReceiptFetchList";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("获取赣州银行文件列表","BankReceiptFetchListImpl_3","ebg-receipt-banks-gzc-dc", new Object[0]);
    }
}
