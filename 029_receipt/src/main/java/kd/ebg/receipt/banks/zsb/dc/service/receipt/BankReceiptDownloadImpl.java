/*
 * Handles DOWNLOADING tasks. It loads the task's list details and opens one SFTP channel when
 * files come over SFTP. For each detail, it fetches the bank file named by fileLink into the
 * backup directory for the account and trade date, then renames it to fileName. A detail whose
 * target already exists is skipped but still returned, so reruns do not fetch it again. A single
 * failed file fails the whole task.
 */
package kd.ebg.receipt.banks.zsb.dc.service.receipt;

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
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.ErrorMsgUtil;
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

/**
 * 下载回单文件：按列表步骤记下的银行文件名（fileLink）经 SFTP 或前置机取回，存入备份目录后改名为 fileName
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Public and set by init on every doBiz call, so it is null until doBiz has run.
     */
    public DownloadListDetailService downloadListDetailService;

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or null status returns false before the status is unboxed for the
        // comparison.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        return status.intValue() == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        long taskId = request.getTaskId();
        String bankLogin = request.getBankLoginId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();

        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);
        // Keyed on ZSB_DC, account and formatted trade date. Downloads first land here under their
        // bank name.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("ZSB_DC", accNo, LocalDateUtil.formatDate(transDate));

        ChannelSftp sftp = null;
        // For any other receiptAchieveWay, sftp stays null and no channel is opened.
        if ("sftp".equals(bankFtpProperties.getReceiptAchieveWay())) {
            sftp = SFTPUtils.getInstance().getSftp(bankLogin);
        }
        List<DownloadListDetail> result = new ArrayList<>(downloadListDetails.size());
        try {
            for (DownloadListDetail detail : downloadListDetails) {
                // A dropped channel is replaced before the next file, so a long list can continue
                // after the connection breaks.
                if (sftp != null && SFTPUtils.getInstance().isAbort(sftp)) {
                    SFTPUtils.getInstance().close(sftp);
                    sftp = SFTPUtils.getInstance().getSftp(bankLogin);
                }
                download(detail, bakFilePath, bankLogin, bankFtpProperties, sftp);
                // Every detail is added, including those skipped because their file already
                // existed.
                result.add(detail);
            }
        } finally {
            // Runs on success and on failure alike.
            SFTPUtils.getInstance().close(sftp);
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 取回单个回单文件并按目标文件名存入备份目录，已存在时不再下载
     */
    public void download(DownloadListDetail detail, String bakFilePath, String bankLogin, BankFtpProperties bankFtpProperties,
                         ChannelSftp sftp) {
        // The check uses the final fileName, not fileLink, so only a finished rename marks the
        // file as done.
        File receiptFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName());
        if (receiptFile.exists()) {
            return;
        }
        try {
            // Stays false when receiptAchieveWay is neither sftp nor bank_login, which leads to
            // the download-failed exception below.
            boolean result = false;
            if ("sftp".equals(bankFtpProperties.getReceiptAchieveWay())) {
                if (SFTPUtils.getInstance().isAbort(sftp)) {
                    sftp = SFTPUtils.getInstance().getSftp(bankLogin);
                }
                String ftpPath = bankFtpProperties.getFtpPath();
                // An empty path means the SFTP root.
                ftpPath = EBGStringUtils.isEmpty(ftpPath) ? "/" : ftpPath;
                result = SFTPUtils.getInstance().downloadSingleFile(ftpPath, detail.getFileLink(), bakFilePath, sftp);
            } else if ("bank_login".equals(bankFtpProperties.getReceiptAchieveWay())) {
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(detail.getAccNo(), detail.getTransDate());
                result = bankReceiptApiUtil.downloadReceiptFile(detail.getFileLink(), bakFilePath);
            }
            // The file first arrives under its bank name, fileLink. Both the call's result and the
            // file's presence are required.
            File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileLink());
            if (!result || !file.exists()) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件下载失败:%s", "BankReceiptDownloadImpl_0",
                        "ebg-receipt-banks-zsb-dc", new Object[0]), detail.getFileLink()));
            }
            // The file is renamed within the same directory from fileLink to the detail's
            // fileName, which is the name the existence check above looks for.
            FileCommonUtils.moveFile(file, bakFilePath, detail.getFileName());
            logger.info("浙商银行-回单文件下载完成：{}-{}", detail.getFileLink(), detail.getFileName());
        } catch (Exception e) {
            // Every error, including the ReceiptException thrown just above, is wrapped again with
            // a message built from fileLink.
            throw new ReceiptException(ErrorMsgUtil.getSFTPErrorMSG(detail.getFileLink(), e.getMessage()), e);
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "ZSB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("浙商银行直连版回单文件下载", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-zsb-dc", new Object[0]);
    }
}
