/*
 * Downloads the receipt files for a task in the DOWNLOADING status. It loads the task and the
 * detail rows stored under its id, skips rows already uploaded, and builds a download URL for each
 * remaining row from the JSON in its file link plus the configured prefix. Each file is saved into
 * a backup folder keyed by account and date. The file link is expected to hold the same kind of
 * value the fetch-list handler sets, a JSON object with downloadFileNme and verifyCode keys. A
 * ReceiptException is thrown when no rows exist or none were downloaded.
 */
package kd.ebg.receipt.banks.crcb.dc.service.receipt;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.crcb.dc.service.receipt.api.DownloadFileImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 下载回单信息
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Assigned by init at the start of every doBiz call from the Spring context; being a public
     * non-final field, it is state held on the instance rather than per call.
     */
    public DownloadListDetailService downloadListDetailService;

    /**
     * Must run before selectByRefId in doBiz, otherwise the service field is still null; the
     * request argument is not read.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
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
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        long taskId = request.getTaskId();
        // 获取回单任务对象
        DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        // The task is read only for its bank login id, which selects the connection config below.
        DownloadListTask task = downloadTaskService.findById(taskId);
        String accNo = request.getAccNo();
        String bankLogin = task.getBankLoginId();
        // The date is kept both as a formatted string, for the backup folder path, and as a
        // LocalDate, for the download call.
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate());
        LocalDate transDate=request.getTransDate();
        // 获取回单文件列表
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        // An empty row list means nothing was prepared for this task, so the step fails instead of
        // returning an empty success.
        if (downloadListDetails.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-crcb-dc", new Object[0]));
        }
        List<DownloadListDetail> result = new ArrayList<>(16);
        //备份文件夹
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("CRCB_DC", accNo, transDateStr);

        //配置参数对象
        CrcbDcCommConfig crcbDcCommConfig = EBConfigBuilder.getInstance().buildConfig(CrcbDcCommConfig.class, bankLogin);

        for (DownloadListDetail detail : downloadListDetails) {
            String fileLink = detail.getFileLink();
            String fileName = detail.getFileName();

            // 如果已经上传成功，跳过
            if (detail.getUploadFlag() == UploadTaskStatusEnum.UPLOAD_SUCCESS.getId()) {
                continue;
            }
            // The file link must parse as a JSON object; a missing key gives null, which is then
            // appended to the URL as the text "null".
            JSONObject jsonObject = JSONObject.parseObject(fileLink);
            String downloadFileNme = jsonObject.getString("downloadFileNme");
            String verifyCode = jsonObject.getString("verifyCode");

            String urlPre = crcbDcCommConfig.getReceipt_download_pre();
            // Checked for each non-uploaded row, so an empty prefix fails on the first such row
            // before any download.
            if (StringUtils.isEmpty(urlPre)) {
                throw new ReceiptException(ResManager.loadKDString("回单文件下载地址不能为空", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-crcb-dc", new Object[0]));
            }

            StringBuilder url = new StringBuilder();
            // Example: prefix P, downloadFileNme F and verifyCode V give
            // "P?DownloadFileNme=F&electricNo=V"; values are appended without URL encoding.
            url.append(urlPre).append("?DownloadFileNme=").append(downloadFileNme);//文件名称
            url.append("&electricNo=").append(verifyCode);//回单标识

            //下载回单文件
            DownloadFileImpl.download(accNo, transDate, url.toString(), fileName, bakFilePath);


            // Added only after download returns; an exception from download ends the loop and the
            // whole call.
            result.add(detail);
        }
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件为空", "BankReceiptDownloadImpl_2", "ebg-receipt-banks-crcb-dc", new Object[0]));
        }
        // 返回解析的结果
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        // No developer name is given for this handler.
        return null;
    }

    @Override
    public String getBizCode() {
        return "CRCB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("重庆农商银行直联版回单文件下载", "BankReceiptDownloadImpl_3", "ebg-receipt-banks-crcb-dc", new Object[0]);
    }
}
