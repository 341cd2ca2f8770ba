/*
 * Handles the download stage of a receipt task for this bank version. doBiz loads the task and its
 * detail rows, skips rows that are already uploaded, already matched, or whose link contains
 * ".pdf", and passes each remaining row to download. download sends the row's file link to
 * DcTaskIdRequestImpl and reads a file URL from the reply with ReponseParser. It fetches the zip
 * into a folder keyed by bank login and transaction date unless the file is already there, then
 * builds detail records from it. init must run first because it fills the service fields.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.api.DcTaskIdRequestImpl;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.util.DownloadUtils;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.util.ReponseParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;

    public void init(BankReceiptHandleRequest request){
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    /**
     * 此方法用于判断，是否执行这个bizCode
     * @param request 继承框架
     * @return boolean
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Only tasks in the DOWNLOADING status reach this handler; the fetch-list handler takes
        // the PROCESSING status instead.
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // This call must come first, because the detail lookup below uses
        // downloadListDetailService, which init assigns.
        this.init(request);

        long taskId = request.getTaskId();
        DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        DownloadListTask task = downloadTaskService.findById(taskId);  // 根据任务号获取任务信息
        String accNo = request.getAccNo();
        String bankLogin = task.getBankLoginId();
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate());

        // Rows are looked up with the task id as their reference. An empty list aborts the task
        // with a ReceiptException rather than returning an empty success.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        if (downloadListDetails.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空",
                    "BankReceiptDownloadImpl_0", "ebg-receipt-banks-cmb-opa", new Object[0]));
        }
        List<DownloadListDetail> result = new ArrayList<>(16);
        // The backup folder is the bank login's backup path plus the formatted transaction date,
        // as in <bakPath>/<date>, so each day's zips sit in their own directory.
        String bakPathParentPath = FileStorageUtil.getFileBakPath(bankLogin) + File.separator + transDateStr;
        for (DownloadListDetail e : downloadListDetails) {
            String fileLink = e.getFileLink();
            // A row is skipped when any one of the three conditions holds, so a rerun downloads
            // only rows that are neither uploaded nor matched.
            if (e.getUploadFlag() == UploadTaskStatusEnum.UPLOAD_SUCCESS.getId() ||
                    e.getMatchFlag() == MatchStatusEnum.SUCCESS.getId() ||
                    fileLink.contains(".pdf")) { // PDF 文件不处理
                // 已上传或已匹配的文件，本次不下载
                continue;
            }
            // 动态任务ID获取回单文件，下载的文件入库
            result.addAll(this.download(e, task, bakPathParentPath));
        }
        // If every row was skipped or no zip produced any records, the task fails with a
        // ReceiptException instead of reporting success.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件为空",
                    "BankReceiptDownloadImpl_1", "ebg-receipt-banks-cmb-opa", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Turns one stored row into detail records. The row's file link is sent as the request string,
     * and the row's file name names the saved zip. The method returns whatever
     * FileCommonUtils.getDetailList yields for that file name under the task.
     */
    public List<DownloadListDetail> download(DownloadListDetail downloadListDetail, DownloadListTask task, String bakPathParentPath){

        IBankReceipt dcTaskIdRequest = new DcTaskIdRequestImpl();

        String taskId = downloadListDetail.getFileLink();  // AsyCalHd交易获取到的DCTASKID
        String fileName = downloadListDetail.getFileName();
        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                .transDate(downloadListDetail.getTransDate())
                .accNo(downloadListDetail.getAccNo())
                .requestStr(taskId)
                .build();

        // The bank call runs even when the zip is already on disk, because the existence check
        // comes only after the URL has been parsed.
        BankReceiptResponseEB<String> receiptResponseEB = dcTaskIdRequest.doBiz(bankReceiptRequest);
        String receiptResponse = receiptResponseEB.getData();
        //解析回单
        String fileurl = ReponseParser.receiptParse_DCTASKID(receiptResponse); // 获取回单文件下载地址URL
        logger.info("文件下载URL: {}-{}", fileName, fileurl);

        // For example, folder .../D and file name A-D-S.zip give .../D/A-D-S.zip. A file already
        // at that path is reused and not downloaded again.
        String filePath = bakPathParentPath + File.separator + fileName;
        File zipFile = FileCommonUtils.getFileByPath(filePath);
        if (!zipFile.exists()) {
            Map<String, String> runningParams = Maps.newHashMapWithExpectedSize(16);
            runningParams.put("url", fileurl);
            runningParams.put("fileName", fileName);
            runningParams.put("savePath", bakPathParentPath);
            DownloadUtils.download(fileurl, fileName, bakPathParentPath); // 下载并保存zip文件
        }
        // Records are looked up by task and file name, so a zip saved by an earlier run still
        // yields records here.
        List<DownloadListDetail> result = FileCommonUtils.getDetailList(task, fileName);
        logger.info("招行无前置机回单记录数量-{}-{}：{}", task.getAccNo(), task.getTransDate(), result.size());
        return result;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CMB_OPA_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("招行无前置机回单文件下载",
                "BankReceiptDownloadImpl_2", "ebg-receipt-banks-cmb-opa", new Object[0]);
    }
}
