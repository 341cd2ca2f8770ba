/*
 * Builds the list of receipt files for one task through two socket exchanges with the bank, both
 * sent with the task's login id in GBK. doBiz runs for tasks in PROCESSING status. It loads the
 * task, requests the account's transaction details for the date and extracts enterprise serial
 * numbers. It then requests the receipt for each serial number to get the bank's PDF name. Each
 * result row pairs that bank name, used as the file link, with a local name built from account,
 * date and serial number; the download step later uses both to fetch and rename the file. An empty
 * detail list ends the task with an exception.
 */
package kd.ebg.receipt.banks.psdc.dc.service.receipt;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.psdc.dc.service.receipt.util.RequestPacker;
import kd.ebg.receipt.banks.psdc.dc.service.receipt.util.ResponseParser;
import kd.ebg.receipt.banks.psdc.dc.service.receipt.util.SocketSender;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    // 日志
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    // 从Spring容器获取的服务类
    public DownloadListDetailService downloadListDetailService;
    /**
     * Resolved from the Spring context in init, which is called at the start of each doBiz.
     */
    public DownloadTaskService downloadTaskService;

    public BankReceiptFetchListImpl() {

    }

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Accepts only PROCESSING tasks; a null request or a null status yields false.
        if (status.intValue() != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
        init(bankReceiptHandleRequest);
        long taskId = bankReceiptHandleRequest.getTaskId();
        // The task supplies the account, date and login id for every request below.
        DownloadListTask task = downloadTaskService.findById(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);

        // 第一步：请求交易明细获得企业序列号
        String acno = task.getAccNo();
        // The detail request takes the LocalDate directly, while receipt requests and file names
        // use this formatted string.
        String TransDate = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);	// yyyyMMdd
        String request = RequestPacker.detailtPack(task.getAccNo(), task.getTransDate());
        logger.info("邮储银行查询交易明细请求：\n{}", request);
        // Both steps use the same login id and the GBK charset.
        String response = SocketSender.sendRequest(request, task.getBankLoginId(), "GBK");
        logger.info("邮储银行查询交易明细响应：\n{}", response);
        // One receipt query is sent for each serial number in this list, in list order.
        List<String> EnterpriseID_list = ResponseParser.detailParser(response);

        // 第二步：查询回单取下载链接
        if(EnterpriseID_list.size() != 0) {
            for(String EnterpriseID : EnterpriseID_list) {
                request = RequestPacker.receiptPack(TransDate, EnterpriseID);
                logger.info("邮储银行查询回单请求：\n{}", request);
                response = SocketSender.sendRequest(request, task.getBankLoginId(), "GBK");
                logger.info("邮储银行查询回单响应：\n{}", response);
                // The PDF name as the bank returns it; it is stored as the link that the download
                // step resolves under its backup folder.
                String PDFName = ResponseParser.receiptParser(response);
                StringBuilder builder =  new StringBuilder();
                // The target name is account-date-serial.pdf; e.g. account "6217" with serial
                // "E01" gives "6217-<yyyyMMdd>-E01.pdf". Distinct serials give distinct names
                // within one task.
                builder.append(acno).append("-").append(TransDate).append("-").append(EnterpriseID)
                        .append(".").append("pdf");
                String newFileName = builder.toString();

                // Only the link and the name are set on the row here.
                DownloadListDetail detail = new DownloadListDetail();
                detail.setFileLink(PDFName);
                detail.setFileName(newFileName);
                result.add(detail);
            }

        } else {
            // No transactions for the date means no receipts to fetch; the message includes the
            // task's LocalDate.
            throw new ReceiptException(String.format(ResManager.loadKDString("获取下载文件列表为空：查询日期[%s]的交易明细为空", "BankReceiptFetchListImpl_5", "ebg-receipt-banks-psbc-dc", new Object[0]), task.getTransDate()));
        }
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("回单文件已下载成功，将不再重复下载（请检查备份目录）", "BankReceiptFetchListImpl_2", "ebg-receipt-banks-psbc-dc", new Object[0]));
        }
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptFetchListImpl_3", "ebg-receipt-banks-psbc-dc", new Object[0]));
        }
        // One row per serial number, in the order returned by the detail parser.
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "PSBC_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取邮储银行直连版回单文件列表", "BankReceiptFetchListImpl_4", "ebg-receipt-banks-psbc-dc", new Object[0]);
    }

}
