/*
 * Builds the list of receipt files for a task in PROCESSING status by querying the bank front-end
 * over a socket. doBiz loads the task and reads the host and port, customer number and user ID for
 * its login. It sends the detail query twice, once with the task account as payer and once as
 * payee, and gathers both parses into one map list. For each entry it sends a receipt query by
 * print task ID and voucher type, takes the returned PDF name and HLOGN, and sends a download
 * request for that PDF. It then records a DownloadListDetail whose link is the PDF name and whose
 * file name combines account, date, HLOGN and amount.
 */
package kd.ebg.receipt.banks.cbhb.dc.service.receipt;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.RequestPacker;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.ResponseParser;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.SocketUtils;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger log = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * These services are looked up from the Spring context by init at the start of every doBiz.
     */
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;

    public BankReceiptFetchListImpl() {
    }

    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    public boolean isBreak() {
        return true;
    }

    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        } else {
            // A null request or a null status never matches. Only PROCESSING does, so tasks in
            // that state reach this handler and not the download handler, which takes DOWNLOADING.
            Integer status = request.getTaskStatus();
            if (status == null) {
                return false;
            } else {
                return status != TaskStatus.PROCESSING.getId() ? false : true;
            }
        }
    }

    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
        this.init(bankReceiptHandleRequest);
        long taskId = bankReceiptHandleRequest.getTaskId();
        // The login ID, account and transaction date below all come from the stored task, not from
        // the request.
        DownloadListTask task = downloadTaskService.findById(taskId);
        List<DownloadListDetail> result = new ArrayList(16);
        DownloadListDetail detail = null;
        bankReceiptHandleRequest.getBankLoginId();
        BankLoginProperties loginProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, task.getBankLoginId());
        String host = loginProperties.getIp();
        int port = loginProperties.getPort();
        CbhbDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(CbhbDcCommConfig.class, task.getBankLoginId());
        String cifNo = config.getCifNo();
        String userId = config.getUserID();
        String acNo = task.getAccNo();
        // The date is formatted with the same LocalDateUtil.formatDate used by the download
        // handler when it builds its backup folder path.
        String transDate = LocalDateUtil.formatDate(task.getTransDate());
        //明细信息转换
        List<Map<String, String>> mapList = new ArrayList(16);
        //根据付款账号获取对应的回单明细信息
        String detailRequest1 = RequestPacker.detailPack(acNo, "", transDate, cifNo, userId);
        log.info("渤海银行——电子回单流水查询请求（EDSQ01）：{}", detailRequest1);
        // Every request, including the per-entry ones in the loop, goes to the same host and port
        // taken from the task's login properties.
        String detailResponse1 = SocketUtils.sendRequest(detailRequest1, host,port);
        log.info("渤海银行——电子回单流水查询响应（EDSQ01）：{}", detailResponse1);
        // detailParser fills mapList in place, which is why the list is created before the two
        // queries and checked for emptiness only after the second.
        ResponseParser.detailParser(detailResponse1,mapList);
        //根据收款账号获取对应的回单明细信息
        String detailRequest2 = RequestPacker.detailPack("",acNo, transDate, cifNo, userId);
        log.info("渤海银行——电子回单流水查询请求（EDSQ01）：{}", detailRequest2);
        String detailResponse2 = SocketUtils.sendRequest(detailRequest2, host,port);
        log.info("渤海银行——电子回单流水查询响应（EDSQ01）：{}", detailResponse2);
        ResponseParser.detailParser(detailResponse2,mapList);

        // Finding no entries on either side ends the task with an error that asks whether the date
        // has any transactions.
        if (mapList.size() == 0){
            throw new ReceiptException(ResManager.loadKDString("渤海银行响应回单信息为空，请检查该日期是否有交易明细",
                    "BankReceiptFetchListImpl_0","ebg-receipt-banks-cbhb-dc", new Object[0]));
        }
        Map<String, String> map =null;

        // Each entry costs two more round trips, a receipt query and a download request. With 5
        // entries, the whole call makes 2 + 2 × 5 = 12 socket requests.
        for (int i = 0; i < mapList.size(); i++) {
            map = mapList.get(i);
            // These keys must match the names ResponseParser.detailParser uses when it fills each
            // map.
            String printTaskId = map.get("printTaskId");
            String amount = map.get("amount");
            String vouch_Type = map.get("vouch_Type");
            //根据明细批次号获取回单文件
            String receiptRequest = RequestPacker.receiptPack(cifNo,printTaskId,vouch_Type,userId);
            log.info("渤海银行——电子回单明细文件查询请求（EDSQ02）：{}", receiptRequest);
            String receiptResponse = SocketUtils.sendRequest(receiptRequest,host,port);
            log.info("渤海银行——电子回单明细文件查询响应（EDSQ02）：{}", receiptResponse);
            Map<String, String> map1 = ResponseParser.receiptParser(receiptResponse);
            // HLOGN becomes part of the file name below, and PDFUrl is both the download request
            // argument and the recorded link.
            String HLOGN = map1.get("HLOGN");
            String PDFUrl = map1.get("PDFUrl");
            log.info("渤海银行回单文件名："+PDFUrl);
            log.info("渤海银行——电子回单文件下载请求：{}", PDFUrl);
            String respondCode = SocketUtils.sendDownloadRequest(PDFUrl,host,port);
            log.info("渤海银行——电子回单文件下载响应码：{}", respondCode);
            // Only 999999 and E20001 stop the task with an error. 000000 logs success, and any
            // other code falls through, so the entry is still recorded.
            if ("000000".equals(respondCode)) {
                log.info("渤海银行回单文件下载成功");
            } else if ("999999".equals(respondCode)) {
                throw new ReceiptException(String.format(ResManager.loadKDString("返回码：%s回单下载失败","BankReceiptFetchListImpl_6","ebg-receipt-banks-cbhb-dc", new Object[0]), respondCode));
            } else if ("E20001".equals(respondCode)) {
                throw new ReceiptException(String.format(ResManager.loadKDString("返回码：%s文件不存在","BankReceiptFetchListImpl_7","ebg-receipt-banks-cbhb-dc", new Object[0]), respondCode));
            }
            // BASIC_ISO_DATE gives yyyyMMdd. For account A, HLOGN H and amount 10.00, the name is
            // A_yyyyMMdd_H_10.00.pdf. A missing HLOGN or amount appears as the text null, because
            // of string concatenation.
            String newFileName = task.getAccNo() + "_" + task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE) + "_" + HLOGN + "_" + amount + ".pdf";

            detail = new DownloadListDetail();
            // In this package's download handler, the link is the name that is fetched and then
            // expected in the backup folder, and the file name is what that file is renamed to.
            // Both must stay inside that folder, or the download is rejected.
            detail.setFileLink(PDFUrl);
            detail.setFileName(newFileName);

            result.add(detail);
        }


        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空","BankReceiptFetchListImpl_4","ebg-receipt-banks-cbhb-dc", new Object[0]));
        } else {
            return BankReceiptHandleResponseEB.success(result);
        }
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "CBHB_DC_BankReceiptFetchList";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("获取渤海银行直连版回单文件列表","BankReceiptFetchListImpl_5","ebg-receipt-banks-cbhb-dc", new Object[0]);
    }

}
