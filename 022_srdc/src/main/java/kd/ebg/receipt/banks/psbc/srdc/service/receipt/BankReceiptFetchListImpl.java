/*
 * Builds the list of receipt files to download for a task in the processing state. doBiz loads the
 * task and reads the transaction details for its account and date. For each detail, it asks
 * ReceiptInfoRequestImpl for the bank's file name, passing the detail's explanation as the receipt
 * number. Each result row keeps that bank name as its link and gets a local name made of account,
 * date, receipt number and unique sequence joined by "-". The download step later renames to that
 * local name or derives names from it.
 */
package kd.ebg.receipt.banks.psbc.srdc.service.receipt;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.psbc.srdc.service.receipt.api.ReceiptInfoRequestImpl;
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
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance()
            .getLogger(BankReceiptFetchListImpl.class);

    /**
     * These services are set by init at the start of every doBiz call.
     */
    public DownloadListDetailService downloadListDetailService;

    public DownloadTaskService downloadTaskService;

    //step 1 列表获取
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    /**
     * Claims only tasks whose status is PROCESSING; a null request or a null status gives false.
     */
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null)
            return false;
        Integer status = request.getTaskStatus();
        if (status == null)
            return false;
        if (status != TaskStatus.PROCESSING.getId())
            return false;
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
        this.init(bankReceiptHandleRequest);
        long taskId = bankReceiptHandleRequest.getTaskId();
        // The task's account and date drive both the detail query and every generated file name.
        DownloadListTask task = downloadTaskService.findById(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);

        String acno = task.getAccNo();
        // BASIC_ISO_DATE gives yyyyMMdd, so 2024-01-01 becomes 20240101, the date field of the new
        // file names.
        String TransDate = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        //第一次交易明细查出数据
        List<DetailInfo> EnterpriseID_list = ResponseParser.getDetailList(acno, task.getTransDate());
        //数组为空打印错误
        if (EnterpriseID_list.size() == 0)
            throw new ReceiptException(String.format(ResManager.loadKDString("获取下载文件列表为空：查询日期[%s]的交易明细为空",
                    "BankReceiptFetchListImpl_5", "ebg-receipt-banks-psbc-srdc", new Object[0]), task.getTransDate()));

        //遍历获取回单号-》根据回单号获取回单文件名称
        for (int i = 0; i < EnterpriseID_list.size(); i++) {
            // Sends one bank request per transaction detail, in list order, so the list has
            // exactly one row per detail.
            DetailInfo detailInfo = EnterpriseID_list.get(i);
            BankReceiptRequest request = BankReceiptRequest
                    .builder()
                    .accNo(acno)
                    .transDate(task.getTransDate())
                    //explanation==回单号 uniqueSeq== recordNum
                    .requestStr(detailInfo.getExplanation())
                    .build();

            logger.info("邮储SRDC-5006-{}-{}-获取回单文件名-对应第{}位的交易明细流水-回单号：{}",
                    acno, task.getTransDate(), i + 1, detailInfo.getExplanation());

            IBankReceipt iBankReceipt = new ReceiptInfoRequestImpl();
            BankReceiptResponseEB response = iBankReceipt.doBiz(request);
            // The response data is taken as the bank's file name, and a value that is not a String
            // fails this cast.
            String PDFName = (String) response.getData();
            StringBuilder builder = new StringBuilder();
            //生成新文件名
            builder.append(acno)
                    .append("-")
                    .append(TransDate)
                    .append("-")
                    .append(detailInfo.getExplanation())
                    .append("-")
                    .append(detailInfo.getUniqueSeq())
                    .append(".")
                    .append("pdf");
            // For example, acno 6221, date 20240101, explanation R001 and uniqueSeq 7 give
            // "6221-20240101-R001-7.pdf".
            String newFileName = builder.toString();
            logger.info("邮储SRDC-5006-{}-{}-获取回单文件名-对应第{}位的交易明细流水-回单号：{}-文件名为：{}",
                    acno, task.getTransDate(), i + 1, detailInfo.getExplanation(), PDFName);

            DownloadListDetail detail = new DownloadListDetail();
            // The link holds the bank's name for fetching the file; the file name is the local
            // name used after download.
            detail.setFileLink(PDFName);
            detail.setFileName(newFileName);

            result.add(detail);
        }

        if (result.size() == 0)
            throw new ReceiptException(ResManager.loadKDString("回单文件已下载成功，将不再重复下载（请检查备份目录）",
                    "BankReceiptFetchListImpl_2", "ebg-receipt-banks-psbc-srdc", new Object[0]));
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空",
                    "BankReceiptFetchListImpl_3", "ebg-receipt-banks-psbc-srdc", new Object[0]));
        }

        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "PSBC_SRDC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取中国邮政储蓄银行直联系统回单文件列表",
                "BankReceiptFetchListImpl_4", "ebg-receipt-banks-psbc-srdc", new Object[0]);
    }

}
