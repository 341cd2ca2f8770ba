/*
 * Handles receipt tasks in the downloading state for ICBC_OPA. Each detail row stored for the task
 * names a zip archive. The archive is fetched into a temporary folder over SFTP or through
 * BankReceiptApiUtil, unzipped and searched for receipt files. Matching files are moved into the
 * backup folder for the account and date, and each one becomes a new detail row. The archive rows
 * themselves are not returned. The temporary folder is cleared before and after each archive, so
 * files never mix between archives. One SFTP channel serves all archives and is closed at the end.
 */
package kd.ebg.receipt.banks.icbc.opa.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.icbc.opa.constants.ICBC_OPA_Contants;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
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
 * 工商银行开放平台版回单下载：取回列表中的压缩包（SFTP 或前置机）、解压，把文件名含本账号的回单文件（PDF/OFD，保留银行文件名，
 * 文件名解析器按它取回单编号）移到账号、交易日的备份目录，每个回单文件一条明细。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        return request != null && Objects.equals(request.getTaskStatus(), TaskStatus.DOWNLOADING.getId());
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        String accNo = request.getAccNo();
        String transDate = LocalDateUtil.formatDate(request.getTransDate());
        List<DownloadListDetail> zips = SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(request.getTaskId());
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(ICBC_OPA_Contants.BANK_VERSION, accNo, transDate);
        // Same helper with Temp_ put before the date, so the temporary folder is always distinct
        // from the backup folder of that date.
        String tempPath = FileStorageUtil.getFileBakPathByAccNoAndDate(ICBC_OPA_Contants.BANK_VERSION, accNo, "Temp_" + transDate);
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, request.getBankLoginId());
        // Any achieve way other than exactly sftp, including null, goes through
        // BankReceiptApiUtil.
        boolean bySftp = "sftp".equals(bankFtpProperties.getReceiptAchieveWay());
        // A channel is opened only in SFTP mode and reused for every archive of the task.
        ChannelSftp sftp = bySftp ? SFTPUtils.getInstance().getSftp() : null;
        List<DownloadListDetail> result = new ArrayList<>(16);
        try {
            for (DownloadListDetail zip : zips) {
                File tempDir = FileCommonUtils.getFileByPath(tempPath);
                // Removes leftovers from the previous archive or from an earlier failed run before
                // fetching.
                deleteDir(tempDir);
                boolean fetched;
                if (bySftp) {
                    // An empty FTP path falls back to the root directory.
                    String ftpPath = EBGStringUtils.isEmpty(bankFtpProperties.getFtpPath()) ? "/" : bankFtpProperties.getFtpPath();
                    fetched = SFTPUtils.getInstance().downloadSingleFile(ftpPath, zip.getFileLink(), tempPath, sftp);
                } else {
                    fetched = new BankReceiptApiUtil(accNo, request.getTransDate()).downloadReceiptFile(zip.getFileLink(), tempPath);
                }
                // The archive is expected in the temporary folder under its link, because the list
                // step sets the link to the archive's file name.
                String zipPath = tempPath + File.separator + zip.getFileLink();
                // A failed fetch or unzip aborts the whole task with an exception, and rows
                // already collected for earlier archives are not returned. Because of
                // short-circuiting, unzipping is not tried when the fetch failed.
                if (!fetched || !GZFileUtils.unZipFiles(zipPath, tempPath)) {
                    throw new ReceiptException(String.format(ResManager.loadKDString("回单压缩包[%s]下载或解压失败", "BankReceiptDownloadImpl_0",
                            "ebg-receipt-banks-icbc-opa", new Object[0]), zip.getFileLink()));
                }
                // Removing the archive leaves only unpacked content in the folder that
                // moveReceipts walks.
                FileCommonUtils.getFileByPath(zipPath).delete();
                moveReceipts(tempDir, accNo, bakFilePath, zip, result);
                deleteDir(tempDir);
            }
        } finally {
            // Reached even when an archive fails, so the shared channel is always closed.
            if (sftp != null) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        logger.info("工商银行开放平台版回单下载-{}-{}：{}", accNo, transDate, result.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Walks the unpacked tree depth first, so receipts inside nested folders of the archive are
     * found too. Every moved file is appended to result.
     */
    private void moveReceipts(File dir, String accNo, String bakFilePath, DownloadListDetail zip, List<DownloadListDetail> result) {
        File[] files = dir.listFiles();
        // listFiles gives null when the folder does not exist or cannot be read; nothing is added
        // in that case.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                moveReceipts(file, accNo, bakFilePath, zip, result);
                continue;
            }
            String name = file.getName();
            String lower = name.toLowerCase();
            // A file is kept only if its name contains the account number and ends in .pdf or
            // .ofd, ignoring case. For example, a name with the account that ends in .PDF is kept,
            // while an .xml file or another account's PDF is skipped.
            if (!name.contains(accNo) || !(lower.endsWith(".pdf") || lower.endsWith(".ofd"))) {
                continue;
            }
            // Only a move that reports success adds a row; otherwise the file is left behind and
            // later deleted with the temporary folder.
            if (FileCommonUtils.moveFile(file, bakFilePath, name)) {
                DownloadListDetail detail = new DownloadListDetail();
                // The new row keeps the archive name as its link, so each receipt can be traced to
                // the archive it came from.
                detail.setFileLink(zip.getFileLink());
                detail.setFileName(name);
                detail.setBankFilePath(bakFilePath + File.separator + name);
                result.add(detail);
            }
        }
    }

    /**
     * Deletes children before the folder itself, because File.delete only removes empty
     * directories. Failed deletions are ignored, and a missing path does nothing.
     */
    private static void deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        file.delete();
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "ICBC_OPA_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("工商银行开放平台版回单文件下载", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-icbc-opa", new Object[0]);
    }
}
