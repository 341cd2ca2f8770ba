/*
 * First receipt step for the ZSB_OPA bank. For a task in the processing state, it queries the
 * account's transaction details for the single trade date. For each detail line it then asks the
 * bank, by serial number, for the id of that line's receipt file. Each line becomes a
 * DownloadListDetail whose fileName is built from account, date, serial, amount and debit/credit
 * flag, the layout ZsbOpaFileParser splits. Its fileLink holds the bank file id that the download
 * step later passes to the SDK. One bank call is made per detail line.
 */
package kd.ebg.receipt.banks.zsb.opa.service.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zsb.opa.service.detail.DetailImpl;
import kd.ebg.receipt.banks.zsb.opa.service.receipt.api.GetBankReceiptFileName;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.bank.info.BankHeader;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);


    @Override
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


    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        long taskId = request.getTaskId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);
        List<DownloadListDetail> result = new ArrayList<>(16);
        DetailImpl detail = new DetailImpl();
        BankDetailRequest bankDetailRequest = new BankDetailRequest();
        BankHeader header = new BankHeader();
        bankDetailRequest.setHeader(header);
        // Start and end are the same day, so the query covers only the task's trade date.
        bankDetailRequest.setStartDate(transDate);
        bankDetailRequest.setEndDate(transDate);
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(accNo);
        header.setAcnt(bankAcnt);
        // The detail query is given only the account number in its header; no other header field
        // is set here.
        EBBankDetailResponse bankDetailResponse = detail.detail(bankDetailRequest);
        List<DetailInfo> details = bankDetailResponse.getDetails();
        for (DetailInfo detailInfo : details) {
            // The amount is taken from the reversed1 field of the detail line and used as it
            // stands in the file name.
            String amount = detailInfo.getReversed1();
            String cdFlag = detailInfo.getKdFlag();
            String serialNo = detailInfo.getPayBankDetailSeqID();
            // For account 6201, serial 88, amount 5.00 and flag F, the name becomes
            // 6201_<formatted date>_88_5.00_F.pdf. No part may contain an underscore, or the
            // parser's field positions shift.
            StringBuilder fileName = new StringBuilder();
            fileName.append(accNo).append("_");
            fileName.append(transDateStr).append("_");
            fileName.append(serialNo).append("_");
            fileName.append(amount).append("_");
            fileName.append(cdFlag).append(".pdf");
            DownloadListDetail downloadListDetail = new DownloadListDetail();
            downloadListDetail.setFileName(fileName.toString());
            GetBankReceiptFileName getBankReceiptFileName = new GetBankReceiptFileName();
            BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                    .accNo(accNo)
                    .transDate(transDate)
                    .requestStr(serialNo)
                    .build();
            // A failed lookup is thrown out of GetBankReceiptFileName, which stops the whole step,
            // so a partial list is not returned.
            BankReceiptResponseEB bankReceiptResponseEB = getBankReceiptFileName.doBiz(bankReceiptRequest);
            String receiptFileName = (String) bankReceiptResponseEB.getData();
            downloadListDetail.setFileLink(receiptFileName);
            result.add(downloadListDetail);
        }

        // Thrown when the bank returns no detail lines for the date.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-zsb-opa" ,new Object[0]));
        }

        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public boolean isBreak() {
        return true;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "ZSB_OPA_BankReceiptFetchList";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表", "BankReceiptFetchListImpl_1", "ebg-receipt-banks-zsb-opa" ,new Object[0]);
    }
}
