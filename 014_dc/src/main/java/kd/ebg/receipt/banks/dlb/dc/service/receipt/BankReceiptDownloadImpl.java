/*
 * Downloads every receipt file listed for a task in the downloading state and stores each in the
 * backup folder for the request's bank version, account and transaction date. doBiz loads the
 * task's detail rows and calls download once per row, passing a last-row flag and the configured
 * FTP properties. download fetches the file by its link name, over SFTP or through the bank API
 * depending on the configured retrieval way, and then renames it to the detail's file name. A row
 * whose final file already exists is skipped. Any failure is rethrown as a ReceiptException, which
 * ends the loop.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.io.IOException;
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
import kd.ebg.receipt.common.core.utils.ErrorMsgUtil;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    /**
     * Filled by init from the Spring context; doBiz calls init first, so it is set before
     * selectByRefId runs.
     */
    public DownloadListDetailService downloadListDetailService;
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    /**
     * Accepts only requests whose task status equals the DOWNLOADING id; a null request or null
     * status is rejected before the comparison.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) return false;
        Integer status = request.getTaskStatus();
        if (status == null) return false;
        if(status != TaskStatus.DOWNLOADING.getId()) return false;//不是在下载中则跳过

        return true;
    }


    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        long taskId = request.getTaskId();
        String bankLogin = request.getBankLoginId();

        // Detail rows attached to this task id; an empty list skips the loop and returns success
        // with an empty result.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);
        // Built once per call for this login and shared by every download call; it chooses sftp or
        // bank_login retrieval and the remote path.
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);
        boolean isLastFile = false;
        // doBiz never reassigns this, so download gets it as is and opens its own channel whenever
        // SFTPUtils reports it aborted.
        ChannelSftp sftp=null;
        DownloadListDetail detail = new DownloadListDetail();
        for (int i = 0; i < downloadListDetails.size(); i++) {
            // Only the final entry is flagged; download closes the channel in its finally
            // block for that entry, or whenever it opened the channel itself.
            if (i == downloadListDetails.size() - 1) {
                isLastFile = true;
            }
            DownloadListDetail downloadListDetail = downloadListDetails.get(i);
            // Every row gets the same folder, because it depends only on the request's bank
            // version, account and transaction date.
            String destFolder = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), request.getAccNo(), LocalDateUtil.formatDate(request.getTransDate()));
            // An exception from download propagates out of doBiz, so rows after a failed one are
            // not attempted and no partial result is returned.
            detail = download(downloadListDetail, destFolder, bankLogin, isLastFile,bankFtpProperties,sftp);
            result.add(detail);
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Returns the same detail object it was given, whether the file was fetched or already
     * present; bakFilePath is both the download target and the rename folder.
     */
    public DownloadListDetail download(DownloadListDetail detail, String bakFilePath, String bankLogin, boolean isLastFile, BankFtpProperties bankFtpProperties, ChannelSftp sftp) {
        boolean result = true;
        boolean openedHere = false;
        String ftpPath = "/";
        String accNo =detail.getAccNo();
        LocalDate transDate = detail.getTransDate();
        try {
            // Both names are checked before any file access, so a name resolving outside
            // bakFilePath or to the folder itself fails the row.
            if (!isInsideFolder(bakFilePath, detail.getFileName()) || !isInsideFolder(bakFilePath, detail.getFileLink())) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件下载失败:%s", "BankReceiptDownloadImpl_3", "ebg-receipt-banks-dlb-dc", new Object[0]), detail.getFileLink()));
            }
            File receiptFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName());
            // Returning here still runs the finally block, so a skipped last row still closes the
            // channel.
            if (receiptFile.exists()) return  detail;
            if(bankFtpProperties.getReceiptAchieveWay().equals("sftp")){
                // A channel opened here sets openedHere, so the finally block closes it even when
                // this is not the last row.
                if (SFTPUtils.getInstance().isAbort(sftp)) {
                    sftp = SFTPUtils.getInstance().getSftp(bankLogin);
                    openedHere = true;
                }
                // The remote directory defaults to / unless a non-empty ftpPath is configured.
                if (StringUtils.isNotEmpty(bankFtpProperties.getFtpPath())) {
                    ftpPath = bankFtpProperties.getFtpPath();
                }
                result = SFTPUtils.getInstance().downloadSingleFile(ftpPath, detail.getFileLink(), bakFilePath, sftp);

            }else if(bankFtpProperties.getReceiptAchieveWay().equals("bank_login")){
                // Bank API retrieval is keyed by the detail's own account and transaction date,
                // not the request's.
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo,transDate);
                result = bankReceiptApiUtil.downloadReceiptFile(detail.getFileLink(),bakFilePath);
            }
            // With any other retrieval way nothing is fetched and result stays true, so the
            // existence check below decides the outcome.
            if(!result){
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件下载失败:%s", "BankReceiptDownloadImpl_3", "ebg-receipt-banks-dlb-dc", new Object[0]), detail.getFileLink()));
            }
            // Both downloaders write the file under its link name, so that name is checked before
            // the rename.
            File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileLink());
            if(!file.exists()){
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件不存在:%s", "BankReceiptDownloadImpl_4", "ebg-receipt-banks-dlb-dc", new Object[0]), detail.getFileLink()));
            }
            // Renames within the same folder to the generated name, which the existence check at
            // the start lets later runs skip.
            FileCommonUtils.moveFile(file, bakFilePath, detail.getFileName());

        } catch (Exception e) {
            // Every exception, including the ReceiptExceptions thrown above, is rewrapped with a
            // message built from the file link and the original message.
            String msg = ErrorMsgUtil.getSFTPErrorMSG(detail.getFileLink(), e.getMessage());
            throw new ReceiptException(msg, e);
        } finally {
            // Runs even when this file failed, so the last entry, or a channel opened in this call, is always released.
            if (isLastFile || openedHere) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        return detail;
    }

    /**
     * Compares canonical paths, so .. segments are resolved: with folder /bak, a.pdf gives
     * /bak/a.pdf and passes, ../a.pdf gives /a.pdf and fails, and . equals the base and fails. A
     * null name passes, and a null folder resolves against the working directory.
     */
    private static boolean isInsideFolder(String folder, String name) throws IOException {
        if (name == null) {
            return true;
        }
        File base = new File(folder == null ? "" : folder).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "DLB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("大连银行回单文件下载", "BankReceiptDownloadImpl_2", "ebg-receipt-banks-dlb-dc", new Object[0]);
    }
}
