/*
 * Handles tasks in the PROCESSING state. It picks the channel from the login's pushWay setting,
 * collects the names of the zip archives placed in the login's trade-date directory, and turns
 * each archive into list details through FileCommonUtils.getDetailList. Any pushWay other than
 * SFTP, including an unset one, goes through a single WJ01 call that yields one archive name.
 * Errors other than ReceiptException are wrapped in one, so callers always get that single
 * exception type.
 */
package kd.ebg.receipt.banks.spdb.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.spdb.dc.constants.SpdbDcConstants;
import kd.ebg.receipt.banks.spdb.dc.service.receipt.api.WJ01Impl;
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
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 浦发银行回单文件列表：取回账号当日的回单压缩包——API 通道用 WJ01 接口下载，SFTP 通道从 SFTP 目录（或前置机目录）取文件名含
 * 账号和交易日期的压缩包——放到银行登录备份目录下的交易日目录，解压后回单文件移到账号、交易日的备份目录
 * （FileCommonUtils.getDetailList），每个回单文件一条明细。
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request, or any status other than PROCESSING, is not matched.
        return request != null && Objects.equals(request.getTaskStatus(), TaskStatus.PROCESSING.getId());
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // The task record is loaded by id because getDetailList builds its details from it.
        DownloadListTask task = SpringContextUtil.getBean(DownloadTaskService.class).findById(request.getTaskId());
        String accNo = request.getAccNo();
        String transDate = LocalDateUtil.formatDate(request.getTransDate());
        String bankLoginId = request.getBankLoginId();
        // Archives land in the login's backup path plus a separator and the yyyyMMdd trade date.
        String zipDir = FileStorageUtil.getFileBakPath(bankLoginId) + File.separator + transDate;
        SPDBDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(SPDBDCCommConfig.class, bankLoginId);
        List<String> zipNames = new ArrayList<>(4);
        // The constant comes first, so a null pushWay falls to the API branch instead of throwing.
        if (SpdbDcConstants.PUSH_WAY_SFTP.equals(config.getPushWay())) {
            zipNames.addAll(fetchPushedZips(request, accNo, transDate, zipDir));
        } else {
            try {
                zipNames.add(WJ01Impl.getInstance().postRequest(accNo, transDate, zipDir));
            } catch (ReceiptException e) {
                throw e;
            } catch (Exception e) {
                throw new ReceiptException(e.getMessage(), e);
            }
        }
        List<DownloadListDetail> result = new ArrayList<>(16);
        // Details from all archives are merged, because the SFTP branch can return several
        // matching archives for one account and day.
        for (String zipName : zipNames) {
            result.addAll(FileCommonUtils.getDetailList(task, zipName));
        }
        logger.info("浦发银行回单文件列表-{}-{}-压缩包：{}-回单：{}", accNo, transDate, zipNames, result.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Collects the matching archives either from the SFTP directory or, for any other
     * receiptAchieveWay, through BankReceiptApiUtil, and downloads each into zipDir. Finding none
     * throws, so the task fails instead of producing an empty list.
     */
    private List<String> fetchPushedZips(BankReceiptHandleRequest request, String accNo, String transDate, String zipDir) {
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, request.getBankLoginId());
        List<String> zipNames = new ArrayList<>(4);
        if ("sftp".equals(bankFtpProperties.getReceiptAchieveWay())) {
            // An empty configured path means the SFTP root.
            String ftpPath = EBGStringUtils.isEmpty(bankFtpProperties.getFtpPath()) ? "/" : bankFtpProperties.getFtpPath();
            ChannelSftp sftp = SFTPUtils.getInstance().getSftp();
            try {
                for (Object entry : SFTPUtils.getInstance().listFiles(ftpPath, sftp)) {
                    String name = ((ChannelSftp.LsEntry) entry).getFilename();
                    if (isZipOf(name, accNo, transDate)) {
                        SFTPUtils.getInstance().downloadSingleFile(ftpPath, name, zipDir, sftp);
                        zipNames.add(name);
                    }
                }
            } catch (ReceiptException e) {
                throw e;
            } catch (Exception e) {
                throw new ReceiptException(e.getMessage(), e);
            } finally {
                // The channel is closed whether the listing and downloads succeed or fail.
                SFTPUtils.getInstance().close(sftp);
            }
        } else {
            BankReceiptApiUtil apiUtil = new BankReceiptApiUtil(accNo, request.getTransDate());
            // Lists the .zip names available for this account and date with an empty name prefix,
            // then filters them. A name counts only when its download also returns true.
            for (String name : apiUtil.getFileByName("", ".zip")) {
                if (isZipOf(name, accNo, transDate) && apiUtil.downloadReceiptFile(name, zipDir)) {
                    zipNames.add(name);
                }
            }
        }
        if (zipNames.isEmpty()) {
            throw new ReceiptException(String.format(ResManager.loadKDString("未找到账号[%1$s]交易日期[%2$s]的回单压缩包", "BankReceiptFetchListImpl_0",
                    "ebg-receipt-banks-spdb-dc", new Object[0]), accNo, transDate));
        }
        return zipNames;
    }

    private static boolean isZipOf(String name, String accNo, String transDate) {
        // The suffix test ignores case, while account and date are plain substring tests. For
        // account 6222, a name like 6222_yyyyMMdd.ZIP matches, but a name holding only the account
        // does not.
        return name.toLowerCase().endsWith(".zip") && name.contains(accNo) && name.contains(transDate);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "SPDB_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取浦发银行回单文件列表", "BankReceiptFetchListImpl_1", "ebg-receipt-banks-spdb-dc", new Object[0]);
    }
}
