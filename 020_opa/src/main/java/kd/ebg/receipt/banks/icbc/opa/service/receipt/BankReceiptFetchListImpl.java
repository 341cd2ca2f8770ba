/*
 * Handles receipt tasks in the processing state for ICBC_OPA. It lists the file names available
 * for the login, over SFTP or through BankReceiptApiUtil depending on the configured achieve way.
 * It keeps the zip archives whose name contains the transaction date as a whole segment. Each kept
 * archive becomes a detail row whose name and link are both the archive name, which the download
 * step later uses to fetch it. An empty result throws, so a day without archives ends the step
 * with an error instead of an empty list.
 */
package kd.ebg.receipt.banks.icbc.opa.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

/**
 * 工商银行开放平台版回单文件列表：银行把回单压缩包推送到 SFTP 目录（或前置机目录），
 * 列出文件名中带交易日期（yyyyMMdd，以 "_" 分隔的一段，或北京分行的 日期.zip）的压缩包，明细的文件名、文件链接都是压缩包名。
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    private static final String ZIP = ".zip";

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        return request != null && Objects.equals(request.getTaskStatus(), TaskStatus.PROCESSING.getId());
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // The date is formatted with the version's DATE_FORMATTER so that it can be compared with
        // whole name segments.
        String transDate = request.getTransDate().format(ICBC_OPA_Contants.DATE_FORMATTER);
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, request.getBankLoginId());
        List<String> names;
        // Only the exact string sftp selects the SFTP listing; any other value, including null,
        // uses the API listing.
        if ("sftp".equals(bankFtpProperties.getReceiptAchieveWay())) {
            names = listBySftp(bankFtpProperties);
        } else {
            names = new BankReceiptApiUtil(request.getAccNo(), request.getTransDate()).getFileByName("", ZIP);
        }
        List<DownloadListDetail> result = new ArrayList<>(16);
        for (String name : names) {
            // The suffix test ignores case, so .ZIP also counts. Any other file in the listing is
            // skipped.
            if (!name.toLowerCase().endsWith(ZIP)) {
                continue;
            }
            // The last four characters are cut off and the rest is split on underscores, and the
            // formatted date must equal one whole segment. For example, with the date written as
            // D, X_D_1.zip splits into X, D and 1 and matches, D.zip gives the single segment D
            // and matches, and XD_1.zip does not match.
            List<String> parts = Arrays.asList(name.substring(0, name.length() - ZIP.length()).split("_"));
            if (parts.contains(transDate)) {
                DownloadListDetail detail = new DownloadListDetail();
                detail.setFileName(name);
                detail.setFileLink(name);
                result.add(detail);
            }
        }
        logger.info("工商银行开放平台版回单压缩包-{}-{}：{}", request.getAccNo(), transDate, result.size());
        if (result.isEmpty()) {
            throw new ReceiptException(String.format(ResManager.loadKDString("未找到交易日期[%s]的回单压缩包", "BankReceiptFetchListImpl_0",
                    "ebg-receipt-banks-icbc-opa", new Object[0]), transDate));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Lists only the configured folder, without descending into subfolders. Directories are left
     * out, so only file names are returned.
     */
    private List<String> listBySftp(BankFtpProperties bankFtpProperties) {
        String ftpPath = EBGStringUtils.isEmpty(bankFtpProperties.getFtpPath()) ? "/" : bankFtpProperties.getFtpPath();
        ChannelSftp sftp = SFTPUtils.getInstance().getSftp();
        List<String> names = new ArrayList<>(16);
        try {
            // Entries are cast to LsEntry, the element type JSch's ls returns.
            for (Object entry : SFTPUtils.getInstance().listFiles(ftpPath, sftp)) {
                ChannelSftp.LsEntry lsEntry = (ChannelSftp.LsEntry) entry;
                if (!lsEntry.getAttrs().isDir()) {
                    names.add(lsEntry.getFilename());
                }
            }
        } catch (Exception e) {
            // Any error while listing is rethrown as a ReceiptException with the original message
            // and cause. The channel this method opened is closed in every case.
            throw new ReceiptException(String.format(ResManager.loadKDString("SFTP服务异常:%s", "BankReceiptFetchListImpl_1",
                    "ebg-receipt-banks-icbc-opa", new Object[0]), e.getMessage()), e);
        } finally {
            SFTPUtils.getInstance().close(sftp);
        }
        return names;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "ICBC_OPA_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取工商银行开放平台版回单文件列表", "BankReceiptFetchListImpl_2", "ebg-receipt-banks-icbc-opa", new Object[0]);
    }
}
