/*
 * Handles the fetch stage of a receipt task. For an account and a transaction date, it asks the
 * bank for that day's receipt entries. For each entry it then downloads the receipt content,
 * decodes it from Base64 and writes it as a PDF into the backup folder for that account and date.
 * One BankReceiptRequest, built from the account and date, serves both the list query and every
 * per-entry download; its parameter map is replaced each time. The recorded file names are laid
 * out so that GhbDcFileParser can split them back into account, date, receipt number and amount.
 */
package kd.ebg.receipt.banks.ghb.dc.service.receipt;

import com.google.common.collect.Maps;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.ghb.dc.constants.GhbDcConstants;
import kd.ebg.receipt.banks.ghb.dc.service.receipt.api.DetailInfo;
import kd.ebg.receipt.banks.ghb.dc.service.receipt.api.ReceiptFileDownloadImpl;
import kd.ebg.receipt.banks.ghb.dc.service.receipt.api.ReceiptQueryImpl;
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
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    @Override
    public boolean match(BankReceiptHandleRequest bankReceiptHandleRequest) {
        if (bankReceiptHandleRequest == null) {
            return false;
        }
        Integer status = bankReceiptHandleRequest.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Only tasks in PROCESSING status are taken. A null request or a null status returns false
        // instead of throwing.
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest handleRequest) {
        long taskId = handleRequest.getTaskId();
        String accNo = handleRequest.getAccNo();
        LocalDate transDate = handleRequest.getTransDate();
        List<DownloadListDetail> result = new ArrayList<>(16);

        // Two date formats are used: yyyyMMdd for the file name, and the default LocalDateUtil
        // format for the backup folder path.
        String transDateStr = LocalDateUtil.formatDate(handleRequest.getTransDate(),"yyyyMMdd");
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(
                GhbDcConstants.VERSION_ID, accNo, LocalDateUtil.formatDate(transDate));
        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                .accNo(accNo)
                .transDate(transDate)
                .build();
        IBankReceipt receiptQuery = new ReceiptQueryImpl();
        BankReceiptResponseEB receiptResponseEB = receiptQuery.doBiz(bankReceiptRequest);
        // The list query's data is cast to a list of DetailInfo. Each entry supplies the
        // transaction date, host sequence number, counterparty account and amount used below.
        List<DetailInfo> detailInfos = (List<DetailInfo>) receiptResponseEB.getData();
        for(DetailInfo detailInfo : detailInfos){
            String TRNDT = detailInfo.getTRNDT();
            String HOSTSEQNO = detailInfo.getHOSTSEQNO();
            String OPPOACCTNO = detailInfo.getOPPOACCTNO();
            String TRNAMT = detailInfo.getTRNAMT();
            // The name joins account, yyyyMMdd date, host sequence number and amount with
            // underscores and ends in .pdf. For example, account 6001, sequence 88 and amount
            // 10.50 give 6001_yyyyMMdd_88_10.50.pdf.
            String newFileName = new StringBuilder(accNo)
                    .append(GhbDcConstants.RECEIPTSEPERATOR)
                    .append(transDateStr)
                    .append(GhbDcConstants.RECEIPTSEPERATOR)
                    .append(HOSTSEQNO)
                    .append(GhbDcConstants.RECEIPTSEPERATOR)
                    .append(TRNAMT)
                    .append(".pdf")
                    .toString();
            // The detail is added before its file is downloaded. A later failure throws, so no
            // list is returned for the task.
            DownloadListDetail detail = new DownloadListDetail();
            detail.setFileName(newFileName);
            result.add(detail);

            // Each entry gets a new parameter map, which replaces the one on the shared request.
            // It carries the three fields the file download needs, keyed by the bank's field
            // names.
            IBankReceipt receiptFileDownload = new ReceiptFileDownloadImpl();
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(4);
            paramMap.put("TRNDT", TRNDT);
            paramMap.put("HOSTSEQNO", HOSTSEQNO);
            paramMap.put("OPPOACCTNO", OPPOACCTNO);
            bankReceiptRequest.setParamsMap(paramMap);
            BankReceiptResponseEB bankReceiptResponseEB = receiptFileDownload.doBiz(bankReceiptRequest);
            // The download's data is cast to a String and treated as the Base64 text of the
            // receipt.
            String content = (String)bankReceiptResponseEB.getData();

            // If decoding or saving fails, the whole task stops with a ReceiptException. Files
            // written for earlier entries remain in the backup folder.
            String filePath = bakFilePath + File.separator + newFileName;
            if (!FileCommonUtils.base64ToFile(content, filePath)) {
                throw new ReceiptException(ResManager.loadKDString("Base64解码发生错误,文件保存失败","BankReceiptFetchListImpl_0",
                        "ebg-receipt-banks-ghb-dc",
                        new Object[]{}));
            }
        }
        // An empty entry list from the bank is treated as an error, not as a successful run with
        // no receipts.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空","BankReceiptFetchListImpl_1",
                    "ebg-receipt-banks-ghb-dc",
                    new Object[]{}));
        }

        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return GhbDcConstants.VERSION_ID
                + "_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        // The localized pattern's %s is filled with the localized version name.
        return String.format(ResManager.loadKDString("获取%s",
                "BankReceiptFetchListImpl_4","ebg-receipt-banks-ghb-dc",
                new Object[]{}),
                GhbDcConstants.VERSION_NAME);
    }

}
