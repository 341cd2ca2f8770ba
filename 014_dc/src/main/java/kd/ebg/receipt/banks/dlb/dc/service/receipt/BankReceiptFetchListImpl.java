/*
 * Builds the receipt file list for a task in the processing state by querying the bank over a
 * socket. doJob first sends a transaction-detail request and parses the reply into host serial
 * numbers. It then sends one receipt query per serial number and turns each reply into a detail
 * row. Each row links to the bank's report file and carries a generated name joining account,
 * transaction date, serial number, amount and debit/credit flag with underscores, the order
 * DLBDCFileParser reads back.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.dlb.dc.constants.DlbConstants;
import kd.ebg.receipt.banks.dlb.dc.service.receipt.util.ReceiptPacker;
import kd.ebg.receipt.banks.dlb.dc.service.receipt.util.ReceiptParser;
import kd.ebg.receipt.banks.dlb.dc.service.receipt.util.SocketSender;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 获取回单文件列表
 *
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;

    /**
     * Both services come from the Spring context; doBiz calls this before using
     * downloadTaskService.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    /**
     * Accepts only the PROCESSING status; a null request or null status is rejected first.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) return false;
        Integer status = request.getTaskStatus();
        if (status == null) return false;
        if (status != TaskStatus.PROCESSING.getId()) return false;//不是在处理中则跳过

        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        long taskId = request.getTaskId();
        // The task supplies the account and bank login used below and is passed whole to the
        // packer and the detail parser.
        DownloadListTask downloadListTask = downloadTaskService.findById(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);
        result = doJob(downloadListTask);
        return BankReceiptHandleResponseEB.success(result);
    }


    public List<DownloadListDetail> doJob(DownloadListTask task) {

        List<DownloadListDetail> detailList = new ArrayList<>(16);
        DownloadListDetail detail = null;
        String accNo = task.getAccNo();//账号
        String detailRequest = ReceiptPacker.detailtPack(task);
        logger.info("大连银行查询交易明细请求：{}", detailRequest);
        // Sent over the socket configured for the task's bank login; the full response is logged
        // before parsing.
        String detailResponse = SocketSender.sendRequestBySocket(detailRequest, task.getBankLoginId());
        logger.info("大连银行查询交易明细响应：{}", detailResponse);
        // An empty list skips the loop and yields an empty result.
        List<String> host_serial_no_list = ReceiptParser.detailParser(task, detailResponse);


        String receiptRequest = "";
        String receiptResponse = "";
        Map<String, String> map = new HashMap<>(16);
        // One socket round trip per serial number, in list order, so the rows keep the order of
        // the detail reply.
        for (String host_serial_no : host_serial_no_list) {

            receiptRequest = ReceiptPacker.receiptPack(task, host_serial_no);
            logger.info("大连银行查询电子回单请求：{}", receiptRequest);
            receiptResponse = SocketSender.sendRequestBySocket(receiptRequest, task.getBankLoginId());
            logger.info("大连银行查询电子回单响应：{}", receiptResponse);

            // A missing key gives null, which Java string concatenation writes into the new name
            // as the text null.
            map = ReceiptParser.receiptParser(receiptResponse);
            //组装新文件名
            String tr_acdt = map.get("tr_acdt");//交易日期
            String amt = map.get("amt");//金额
            String crdr_flag = map.get("crdr_flag");//收支标志
            String ReportFileName = map.get("ReportFileName");//回单文件名
            // For account 001, serial 9, amount 10.00 and flag C this gives
            // 001_<tr_acdt>_9_10.00_C.pdf; the fields must not contain an underscore themselves,
            // or the parser's positions shift.
            String newFileName = accNo + DlbConstants.RECEIPTSEPERATOR + tr_acdt + DlbConstants.RECEIPTSEPERATOR + host_serial_no + DlbConstants.RECEIPTSEPERATOR + amt + DlbConstants.RECEIPTSEPERATOR + crdr_flag + ".pdf";
            detail = new DownloadListDetail();
            // The download handler fetches the file by this link and then renames it to the new
            // name.
            detail.setFileLink(ReportFileName);
            detail.setFileName(newFileName);
            detailList.add(detail);
        }
        return detailList;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "ABC_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取农业银行公网版回单文件列表", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-dlb-dc", new Object[0]);
    }
}
