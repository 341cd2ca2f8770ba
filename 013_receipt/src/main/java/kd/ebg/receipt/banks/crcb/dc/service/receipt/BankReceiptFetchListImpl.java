/*
 * Builds the list of receipt files for a task in the PROCESSING status. It queries the bank's
 * receipt list for an account and date; BankQueryReceiptListImpl pages through it and returns
 * every entry. For each entry it sends a second query for the receipt file name and creates one
 * DownloadListDetail. That detail keeps the file-name response as its file link and gets a
 * generated PDF name made from the account, date and fields of the entry. A ReceiptException is
 * thrown when the bank returns no entries.
 */
package kd.ebg.receipt.banks.crcb.dc.service.receipt;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.crcb.dc.service.receipt.api.BankQueryReceiptFileNameImpl;
import kd.ebg.receipt.banks.crcb.dc.service.receipt.api.BankQueryReceiptListImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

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
        // 获取任务相关参数
        long taskId = request.getTaskId();
        // 获取回单任务对象
        DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        downloadTaskService.findById(taskId);
        // 创先返回数据对象
        List<DownloadListDetail> result = new ArrayList<>(16);

        String accNo = request.getAccNo();
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate());
        LocalDate transDate=request.getTransDate();
        // 获取回单文件列表
        List<String> jsonList = BankQueryReceiptListImpl.queryReceiptList(accNo, transDate);
        logger.info("查询到的回单数量-list.size() = {}",jsonList.size());

        // No entries is treated as an error, not as an empty success.
        if (jsonList.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("银行返回：无符合条件的数据!", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-crcb-dc", new Object[0]));
        }

        for (String jsonStr : jsonList) {
            DownloadListDetail downloadListDetail = new DownloadListDetail();
            //根据银行交易流水号查询回单文件名称
            String receiptFileNameJsonString = BankQueryReceiptFileNameImpl.queryReceiptFileName(accNo, transDate, jsonStr);

            // A key missing from the entry gives null, which is appended to the file name as the
            // text "null".
            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            String unionSeqNo = jsonObject.getString("unionSeqNo");//交易流水号
            String txnAmt = jsonObject.getString("TxnAmt");//交易金额
            String credFlag = jsonObject.getString("CredFlag");//	借贷标识
            String settlAcct = jsonObject.getString("SettlAcct");//	对方账号

            // Example: account 6217, date string D, unionSeqNo S, TxnAmt 100.00, CredFlag C and
            // SettlAcct 1234 give "6217_D_S_100.00_C_1234.pdf". CrcbDcFileParser splits such names
            // on "_" and reads field 0 as the account, field 1 as the date and field 2 as the
            // receipt number.
            StringBuilder newFileName = new StringBuilder();
            newFileName.append(accNo).append("_");
            newFileName.append(transDateStr).append("_");
            newFileName.append(unionSeqNo).append("_");
            newFileName.append(txnAmt).append("_");
            newFileName.append(credFlag).append("_");
            newFileName.append(settlAcct).append(".pdf");

            downloadListDetail.setFileLink(receiptFileNameJsonString);//设置回单文件的下载链接
            downloadListDetail.setFileName(newFileName.toString());//设置回单名称
            result.add(downloadListDetail);

        }

        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptFetchListImpl_1", "ebg-receipt-banks-crcb-dc", new Object[0]));
        }


        // 返回解析的结果
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "CRCB_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取重庆农商行回单文件列表", "BankReceiptFetchListImpl_2", "ebg-receipt-banks-crcb-dc", new Object[0]);
    }

    public boolean isBreak() {
        return true;
    }


}
