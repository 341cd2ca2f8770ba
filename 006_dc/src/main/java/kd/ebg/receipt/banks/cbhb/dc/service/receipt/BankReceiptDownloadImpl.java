/*
 * Downloads the receipt files listed for a task in DOWNLOADING status into one backup folder per
 * account and date. doBiz loads the detail rows stored for the task and, for the sftp retrieval
 * way, may open one SFTP channel. It then passes each row, in order, to download together with
 * that channel. download skips files already present, fetches by SFTP or through the bank-login
 * API, checks that the file arrived under its link name and renames it to the row's file name. The
 * channel is closed by download's finally block on the last row, or by doBiz when an earlier row
 * fails.
 */
package kd.ebg.receipt.banks.cbhb.dc.service.receipt;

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
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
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

/**
 * 渤海银行回单下载
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * These fields are looked up from the Spring context by init at the start of every doBiz, so
     * they are null until doBiz runs.
     */
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;


    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        // A null request or a null status never matches. Only DOWNLOADING does, which keeps this
        // handler apart from the list-fetch handler that takes PROCESSING tasks.
        Integer status = request.getTaskStatus();
        if (status == null) return false;
        if (status != TaskStatus.DOWNLOADING.getId()) return false;

        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        long taskId = request.getTaskId();
        ChannelSftp sftp = null;
        String bankLoginId = request.getBankLoginId();
        String bankVersionId = request.getBankVersionId();
        String accNo = request.getAccNo();
        LocalDate traDate = request.getTransDate();
        // Detail rows are looked up by the task ID used as their reference ID; an empty list makes
        // the loop below do nothing and returns an empty success.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        // When the retrieval way is sftp and SFTPUtils reports the channel as aborted, a channel
        // for this login is opened here and handed to every row. For the bank_login way, sftp
        // stays null.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp") && SFTPUtils.getInstance().isAbort(sftp)) {
            sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
        }
        // This flag tells download to close the shared channel in its finally block after the
        // final row, and tells the catch below whether that close already happened.
        boolean isLastFile = false;
        List<DownloadListDetail> result = new ArrayList<>(downloadListDetails.size());
        // Every row of one task shares a single folder derived from the version ID, the account
        // and the formatted transaction date.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(traDate));
        try {
            for (int i = 0; i < downloadListDetails.size(); i++) {
                // For 3 rows the flag turns true at i = 2, just before the third call to download.
                if (i == downloadListDetails.size() - 1) {
                    isLastFile = true;
                }
                DownloadListDetail downloadListDetail = downloadListDetails.get(i);
                DownloadListDetail detail = download(downloadListDetail, bakFilePath, bankLoginId, isLastFile, bankFtpProperties, sftp);
                result.add(detail);
            }
        } catch (RuntimeException e) {
            // If the last row failed, download's finally block has already closed the channel, so
            // this close is skipped. For an earlier failure the channel is closed here before the
            // exception is rethrown.
            if (!isLastFile) {
                SFTPUtils.getInstance().close(sftp);
            }
            throw e;
        }

        // Success is reached only when every row returned normally; result holds the same detail
        // objects, in the same order.
        return BankReceiptHandleResponseEB.success(result);
    }

    public DownloadListDetail download(DownloadListDetail detail, String bakFilePath, String bankLoginId, boolean isLastFile, BankFtpProperties bankFtpProperties, ChannelSftp sftp) {
        boolean result = true;
        // Remote files are looked up by their link name relative to the root directory "/".
        String ftpPath = "/";
        String accNo = detail.getAccNo();
        LocalDate transDate = detail.getTransDate();
        try {
            // Both names are checked against the backup folder before any file is touched. A null
            // name passes the check unchanged.
            checkInsideFolder(bakFilePath, detail.getFileName());
            checkInsideFolder(bakFilePath, detail.getFileLink());
            File receiptFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName());
            // If a file with the target name already exists, the row returns at once with no
            // transfer; the finally block still runs, so the last row still closes the channel.
            if (receiptFile.exists()) return detail;
            if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                // A channel reopened here is stored only in this call's parameter; doBiz keeps
                // passing its own reference to later rows.
                if (SFTPUtils.getInstance().isAbort(sftp)) {
                    sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
                }
                result = SFTPUtils.getInstance().downloadSingleFile(ftpPath, detail.getFileLink(), bakFilePath, sftp);
            } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                result = bankReceiptApiUtil.downloadReceiptFile(detail.getFileLink(), bakFilePath);
            }

            if (!result) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件下载失败:%s","BankReceiptDownloadImpl_3","ebg-receipt-banks-cbhb-dc", new Object[0]),
                        detail.getFileLink()));
            }
            // The fetched file lands under its link name. moveFile then places it in the same
            // folder under the row's file name, which is also the name the early-exit check above
            // looks for.
            File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileLink());
            if (!file.exists()) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件不存在:%s","BankReceiptDownloadImpl_4","ebg-receipt-banks-cbhb-dc", new Object[0]),
                        detail.getFileLink()));
            }
            FileCommonUtils.moveFile(file,bakFilePath,detail.getFileName());
        } catch (Exception e) {
            // Every exception, including the ReceiptExceptions thrown above, is rewrapped with an
            // SFTP error message built from the link and the original message, and the cause is
            // kept.
            String msg = ErrorMsgUtil.getSFTPErrorMSG(detail.getFileLink(), e.getMessage());
            throw new ReceiptException(msg, e);
        } finally {
            if (isLastFile) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        return detail;
    }

    /**
     * Both paths are made canonical before comparing, and Path.startsWith compares whole name
     * elements. With base /data/bak, the name sub/x.pdf passes, while ../x.pdf resolves to
     * /data/x.pdf and throws. A sibling such as /data/bakx also fails, because bakx is not the
     * element bak.
     */
    private static void checkInsideFolder(String folder, String name) throws IOException {
        if (name == null) {
            return;
        }
        File base = new File(folder).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new ReceiptException(String.format(ResManager.loadKDString("回单文件路径非法:%s","BankReceiptDownloadImpl_5","ebg-receipt-banks-cbhb-dc", new Object[0]),
                    name));
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CBHB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("渤海银行直连版回单文件下载","BankReceiptDownloadImpl_2","ebg-receipt-banks-cbhb-dc", new Object[0]);
    }
}
