/*
 * Downloads and unpacks the receipt archives listed for a task. match accepts only requests whose
 * task status is DOWNLOADING. doBiz then reads the list details stored under the task id, calls
 * download for each one, and gathers the per-receipt details. download fetches an archive only
 * when it is not already in the version's backup folder. getDetailList checks every name against
 * that folder, unzips there, and builds one detail per entry, renamed to account_date_serial.pdf.
 * Empty lists, empty archives and failed unzips all raise ReceiptException.
 */
package kd.ebg.receipt.banks.cabc.dc.service.receipt;

import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cabc.dc.constants.CabcDcConstants;
import kd.ebg.receipt.banks.cabc.dc.service.receipt.api.DownloadFileImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class CabcDcReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger log = EBGLogger.getInstance().getLogger(CabcDcReceiptDownloadImpl.class);

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(CabcDcReceiptDownloadImpl.class);
    public DownloadListDetailService downloadListDetailService;

    public void init(BankReceiptHandleRequest request) {

        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    /**
     * Returns true only for a non-null request with a non-null status equal to the DOWNLOADING id.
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

        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }

        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {

        // init must come first, because downloadListDetailService stays null until it runs.
        init(request);

        long taskId = request.getTaskId();

        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);

        List<DownloadListDetail> result = new ArrayList<>(16);

        // An empty list stops the task before any download. After the loop, a task whose archives
        // all yield no entries fails as well.
        if (downloadListDetails.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "CabcDcReceiptDownloadImpl_0", "ebg-receipt-banks-cabc-dc", new Object[0]));
        }

        for (DownloadListDetail detail : downloadListDetails) {
            result.addAll(download(detail, taskId));
        }

        if (result.size() == 0){
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件为空", "CabcDcReceiptDownloadImpl_1", "ebg-receipt-banks-cabc-dc", new Object[0]));
        }

        return BankReceiptHandleResponseEB.success(result);
    }


    /**
     * Loads the task again for each detail so getDetailList can read its account and date; the
     * archive is saved under the version backup folder using the detail's file name.
     */
    public List<DownloadListDetail> download(DownloadListDetail detail, long taskId) {

        DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);

        DownloadListTask task = downloadTaskService.findById(taskId);

        String fileurl = detail.getFileLink();
        String zipFileName = detail.getFileName();
        String tempPath = FileStorageUtil.getFileBakPath(CabcDcConstants.VERSION_ID);
        // Rejects names that would resolve outside the backup folder or onto the folder itself,
        // such as ../x.zip, before the name is joined into a path.
        if (!isInsideFolder(tempPath, zipFileName)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("回单文件名%s不合法", "CabcDcReceiptDownloadImpl_7", "ebg-receipt-banks-cabc-dc", new Object[0]), zipFileName));
        }
        String filePath = tempPath + File.separator + zipFileName;

        File zipFile = FileCommonUtils.getFileByPath(filePath);

        // 只下载一次
        if (!zipFile.exists()) {

            // An existing file is reused, so a rerun of the same task skips the network call. The
            // link, name and target folder are placed in the context's running params before
            // DownloadFileImpl runs; the request itself carries only account and date.
            Map<String, String> runningParams = Maps.newHashMapWithExpectedSize(16);

            runningParams.put("url", fileurl);
            runningParams.put("fileName", zipFileName);
            runningParams.put("savePath", tempPath);

            EBContext.getContext().setRunningParams(runningParams);

            IBankReceipt downloadFile = new DownloadFileImpl();

            BankReceiptRequest downloadBankReceiptRequest =
                    BankReceiptRequest.builder().
                            accNo(detail.getAccNo()).
                            transDate(detail.getTransDate()).
                            build();

            downloadFile.doBiz(downloadBankReceiptRequest);

        }

        List<DownloadListDetail> result = getDetailList(task, zipFileName);

        return result;
    }


    // 解压并生成detail集合
    private List<DownloadListDetail> getDetailList(DownloadListTask task, String zipFileName) {
        // Unpacks the archive saved by download and returns one detail per entry. Each detail's
        // link is the entry name as stored in the archive, and its file name is the rebuilt one.
        List<DownloadListDetail> detailList = new ArrayList<>();
        String accNo = task.getAccNo();
        // The date is formatted as yyyyMMdd, the middle segment that CabcDcDcFileParser reads
        // back.
        String transDate = task.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        String tempPath = FileStorageUtil.getFileBakPath(CabcDcConstants.VERSION_ID);
        if (!isInsideFolder(tempPath, zipFileName)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("回单文件名%s不合法", "CabcDcReceiptDownloadImpl_7", "ebg-receipt-banks-cabc-dc", new Object[0]), zipFileName));
        }

        List<String> fileList = FileCommonUtils.readZipFiles(tempPath + File.separator + zipFileName);
        if (fileList.size() == 0) {
            throw new ReceiptException(String.format(ResManager.loadKDString("压缩包%s内回单文件为空", "CabcDcReceiptDownloadImpl_5", "ebg-receipt-banks-cabc-dc", new Object[0]), zipFileName));
        }
        // Every entry is checked before unzipping, so a single bad name rejects the whole archive
        // and nothing is extracted.
        for (String entryName : fileList) {
            if (!isInsideFolder(tempPath, entryName)) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件名%s不合法", "CabcDcReceiptDownloadImpl_7", "ebg-receipt-banks-cabc-dc", new Object[0]), entryName));
            }
        }
        // unZipFiles reports failure by returning false, which becomes a ReceiptException.
        boolean yes = GZFileUtils.unZipFiles(tempPath + File.separator + zipFileName, tempPath);
        if (yes) {
            log.info("解压完毕...");
            for (String receiptName : fileList) {
                // The serial is the text before the first underscore: entry 000123_x.pdf for
                // account 6222 becomes 6222_D_000123.pdf, where D is the yyyyMMdd date. An entry
                // with no underscore keeps its whole name, extension included, as the serial.
                String serialNum = receiptName.split(CabcDcConstants.RECEIPTSEPERATOR)[0];
                String newFileName = accNo + CabcDcConstants.RECEIPTSEPERATOR +
                        transDate + CabcDcConstants.RECEIPTSEPERATOR + serialNum + ".pdf";
                DownloadListDetail detail = new DownloadListDetail();
                detail.setFileLink(receiptName);
                detail.setFileName(newFileName);
                detail.setTransDate(task.getTransDate());
                detailList.add(detail);
            }
        } else {
            throw new ReceiptException(String.format(ResManager.loadKDString("压缩包%s解压失败", "CabcDcReceiptDownloadImpl_6", "ebg-receipt-banks-cabc-dc", new Object[0]), zipFileName));
        }
        return detailList;
    }

    /**
     * Normalizes both paths and accepts the name only if it lands strictly inside base. a.zip
     * passes, while ../a.zip, an absolute path outside base, and null all fail.
     */
    private static boolean isInsideFolder(String basePath, String name) {
        if (name == null) {
            return false;
        }
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        return target.startsWith(base) && !target.equals(base);
    }


}
