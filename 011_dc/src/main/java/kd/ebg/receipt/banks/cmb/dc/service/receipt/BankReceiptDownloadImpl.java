/*
 * Downloads the receipt files of one CMB task into the local backup folder for the account and
 * transaction date, either over SFTP or through BankReceiptApiUtil, as the login's configured
 * receipt-achieve way selects. match accepts only requests in DOWNLOADING status. doBiz then
 * resolves the Spring services, loads the task's DownloadListDetail rows and, in sftp mode, opens
 * one channel that download and ftpDownload share for every row. Each row whose file ends up
 * stored under its target name is returned in the success response, and any failure is rethrown as
 * ReceiptException, which ends the whole task.
 */
package kd.ebg.receipt.banks.cmb.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptDownLoadException;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.util.StringUtils;

/**
 * 招行回单文件下载（SFTP 或 API 方式）
 **/
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements
        IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    /**
     * Set by init at the start of every doBiz call, not at construction, so it is null until doBiz
     * runs.
     */
    public DownloadListDetailService downloadListDetailService;

    public EBCReceiptInfoJsonService receiptInfoJsonService;

    /**
     * Looks both services up in the Spring context. doBiz calls this first so that selectByRefId
     * has a service to run on. The request argument is not read.
     */
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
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
        ChannelSftp sftp = null;
        String bankVersionId = request.getBankVersionId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = request.getBankLoginId();
        // The target folder is built from the bank version, account and formatted transaction
        // date, so all files for one account-day land in the same folder.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        long taskId = request.getTaskId();
        // These are the rows stored under this task id; each holds the remote name as file link
        // and the local target name as file name.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);
        boolean isLastFile = false;
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);

        // In sftp mode one channel is fetched here and passed to every download call; in
        // bank_login mode sftp stays null.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            synchronized (this) {
                if (SFTPUtils.getInstance().isAbort(sftp)) {
                    sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
                }
            }
        }
        try {
            for (int i = 0; i < downloadListDetails.size(); i++) {
                // Flags the final entry so ftpDownload closes the shared channel after it; the
                // finally below closes it in every other case as well.
                if (i == downloadListDetails.size() - 1) {
                    isLastFile = true;
                }
                DownloadListDetail downloadListDetail = downloadListDetails.get(i);
                // A row that was skipped or not downloaded comes back as an empty list, so result
                // collects only the successes.
                List<DownloadListDetail> details = download(downloadListDetail, isLastFile, bankLoginId, bakFilePath, sftp, accNo, transDate);
                result.addAll(details);
            }
        } finally {
            if (sftp != null) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        // Success is returned even if some rows were skipped, while an exception from any row
        // aborts the task before this line.
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Wraps ftpDownload for one row. A row with a null or empty file link is skipped without a
     * call, and the row is returned in a one-element list only when ftpDownload reports true.
     */
    public List<DownloadListDetail> download(DownloadListDetail detail, boolean isLastFile, String bankLoginId, String bakFilePath, ChannelSftp sftp,
                                             String accNo, LocalDate transDate) {

        String fileName = detail.getFileLink();
        String newFileName = detail.getFileName();
        List<DownloadListDetail> result = new ArrayList<>(16);
        if (fileName != null && fileName.length() > 0) {
            boolean download = ftpDownload(fileName, newFileName, bankLoginId, isLastFile, bakFilePath, sftp, accNo, transDate);
            if (download) {
                result.add(detail);
            }
        }
        return result;
    }

    private boolean ftpDownload(String fileName, String newFileName, String bankLogin, boolean isLastFile, String bakFilePath, ChannelSftp sftp, String accNo, LocalDate transDate) {
        boolean result = false;
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);
        String sftp_path = bankFtpProperties.getFtpPath();
        logger.info("下载招行文件名：" + fileName);
        try {
            // A file already stored under the target name counts as downloaded, so a rerun of the
            // task does not fetch it again.
            File isExistOldFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + newFileName);
            if (isExistOldFile.exists()) {
                return true;
            }
            if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                synchronized (this) {
                    if (SFTPUtils.getInstance().isAbort(sftp)) {
                        sftp = SFTPUtils.getInstance().getSftp(bankLogin);
                    }
                }
                // An empty or blank configured path falls back to the SFTP root "/".
                sftp_path = StringUtils.hasText(sftp_path) ? sftp_path : "/";
                File saveFile = FileCommonUtils.getFileByPath(bakFilePath);

                // The result of mkdirs is only logged; the method goes on to download either way.
                if (!saveFile.exists()) {
                    boolean isSuccess = saveFile.mkdirs();
                    logger.info("当前目录{}不存在，需要创建 -- 结果：{}", bakFilePath, isSuccess);
                }
                // The file is first written under its remote name and renamed below; if no local
                // copy under that name turns up, this result is what the method returns.
                result = SFTPUtils.getInstance().downloadSingleFile(sftp_path, fileName, bakFilePath, sftp);
                //下载到的文件重命名为新文件名
                File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + fileName);
                if (file.exists()) {
                    // Here the rename result decides the return value, e.g. a failed move gives
                    // false even though the download itself succeeded.
                    result = FileCommonUtils.moveFile(file, bakFilePath, newFileName);
                    return result;
                }
            } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) { // API调用
                // API mode builds a new helper per file for this account and date; the check below
                // looks for the result under bakFilePath with the remote name.
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                result = bankReceiptApiUtil.downloadReceiptFile(fileName);
                if (result) {
                    File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + fileName);
                    if (!file.exists()) {
                        result = false;
                        logger.error("下载文件不存在，文件名：" + fileName);
                        throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("下载文件不存在，文件名：%s", "BankReceiptDownloadImpl_5", "ebg-receipt-banks-cmb-dc", new Object[0]), fileName));
                    }
                    File newFile = FileCommonUtils.getFileByPath(bakFilePath + java.io.File.separator + newFileName);
                    // If the target name already exists, the downloaded copy under the remote name
                    // is left in place and true is returned.
                    if (newFile.exists()) {
                        return true;
                    }
                    result = FileCommonUtils.moveFile(file, bakFilePath, newFileName);
                    // A failed rename is turned into an exception, not a false return, so the task
                    // stops instead of skipping the row.
                    if (!result) {
                        logger.error("path:{} {} 转移文件到 {} 失败", bakFilePath, fileName, newFileName);
                        throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("文件重命名失败，原文件:%1$s;新文件名：%2$s", "BankReceiptDownloadImpl_4", "ebg-receipt-banks-cmb-dc", new Object[0]), fileName, newFileName));
                    }
                }
                if (!result) {
                    logger.error("调用下载方法失败" + fileName);
                }
            }
        } catch (Exception e) {
            // Every exception, including the ReceiptDownLoadException thrown above, is logged and
            // rethrown wrapped in ReceiptException, so callers never see false for an error.
            result = false;
            logger.error("文件下载失败，文件名：" + fileName, e.getMessage());
            throw new ReceiptException(e);
        } finally {
            // Closing after the last row releases the channel that doBiz shares across its loop.
            if (isLastFile) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        return result;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        // Business code naming this handler step.
        return "CMB_BankReceiptDownload";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("招行回单文件下载", "BankReceiptDownloadImpl_3", "ebg-receipt-banks-cmb-dc", new Object[0]);
    }
}
