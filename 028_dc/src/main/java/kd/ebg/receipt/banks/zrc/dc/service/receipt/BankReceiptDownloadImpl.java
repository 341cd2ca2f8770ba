/*
 * Runs the download step of a receipt task. It reads the DownloadListDetail rows stored under the
 * task id and fetches each archive into a per-account Temp folder, over SFTP or through
 * BankReceiptApiUtil depending on the configured receipt achieve way. Each archive is then
 * unzipped in place, every extracted file is moved into the per-account, per-date backup folder,
 * and Temp is wiped. One ChannelSftp is opened before the loop and shared by every entry;
 * ftpDownload closes it after the last entry or on a failure. The success response lists each
 * moved file, carrying its parent entry's file link.
 */
package kd.ebg.receipt.banks.zrc.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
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
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    /**
     * The two services below are looked up from the Spring context in init, which doBiz calls at
     * the start of every run.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;

    /**
     * The request is not used; only the service beans are fetched.
     */
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }


    /**
     * Claims a task only when its status id equals DOWNLOADING; a null request or a null status is
     * declined rather than raising an error.
     */
    public boolean match(BankReceiptHandleRequest request) {

        if (request == null) {
            return false;
        } else {
            Integer status = request.getTaskStatus();
            if (status == null) {
                return false;
            } else if (status != TaskStatus.DOWNLOADING.getId()) {
                return false;
            } else {
                return true;
            }
        }
    }

    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request){
        init(request);
        long taskId = request.getTaskId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLogin = request.getBankLoginId();
        // The formatted date is used only to build the backup path, so each account and date gets
        // its own folder.
        String transDateStr = LocalDateUtil.formatDate(transDate);

        // An empty list skips the loop and returns success with no files.
        List<DownloadListDetail> downloadListDetails = this.downloadListDetailService.selectByRefId(taskId);
        // 账号所属日期路径
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("ZRC_DC", accNo, transDateStr);
        // 压缩包临时存放路径
        String tempBakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("ZRC_DC", accNo, "Temp");
        tempBakFilePath = FileCommonUtils.checkPath(tempBakFilePath);
        // 获取ftp连接配置信息
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);

        // A channel is opened only for the sftp way; for bank_login it stays null and is never
        // used.
        ChannelSftp sftp = null;
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")
        ) {
            sftp = SFTPUtils.getInstance().getSftp();
        }
        // Becomes true only on the final index, so ftpDownload closes the shared channel after it;
        // with three entries, indexes 0 and 1 pass false and index 2 passes true.
        boolean isLastFile = false;
        List<DownloadListDetail> result = new ArrayList<>(16);
        for (int i = 0; i < downloadListDetails.size(); i++) {
            DownloadListDetail detail = downloadListDetails.get(i);
            if (i == downloadListDetails.size() - 1) {
                isLastFile = true;
            }
            // 执行下载
            boolean flag = download(detail, tempBakFilePath, isLastFile, bankFtpProperties, sftp);
            // A false result (empty link, an achieve way that is neither sftp nor bank_login, or a
            // failed transfer) skips this entry silently, without unzip or error.
            if (flag) {
                // 执行解压缩
                if (!GZFileUtils.unZipFiles(tempBakFilePath + File.separator + detail.getFileName(), tempBakFilePath)) {
                    throw new ReceiptException(String.format(ResManager.loadKDString("压缩包[%s]解压缩失败","BankReceiptDownloadImpl_3","ebg-receipt-banks-zrc-dc",new Object[0]), detail.getFileName()));
                }
                logger.info(">>>>>>>>>FileCommonUtils使用A");
                // The archive is deleted before the walk below so that it is not moved to the
                // backup folder and reported as a receipt.
                FileCommonUtils.getFileByPath(tempBakFilePath + File.separator + detail.getFileName()).delete();
                // 转移文件到备份路径
                try (Stream<Path> paths = Files.walk(Paths.get(tempBakFilePath))) {
                    paths.filter(Files::isRegularFile)
                            .map(Path::toFile)
                            .forEach(f -> {
                                logger.info(">>>>>>>>>FileCommonUtils使用B");
                                boolean isMove = FileCommonUtils.moveFile(f, bakFilePath, f.getName());
                                logger.info(">>>>>>>>>>>>>>>isMove的值为{}，正在访问的文件名为{}", isMove, f.getName());
                                // Only files whose move succeeded are reported; each new detail
                                // takes the parent entry's file link and the extracted file's own
                                // name.
                                if (isMove) {
                                    DownloadListDetail detail1 = new DownloadListDetail();
                                    detail1.setFileLink(detail.getFileLink());
                                    detail1.setFileName(f.getName());
                                    result.add(detail1);
                                }
                            });
                } catch (IOException e) {
                    logger.error("张家港农商行回单文件转移异常：", e);
                    throw new ReceiptException(e);
                }

                // 删除临时路径下的文件
                logger.info(">>>>>>>>>FileCommonUtils使用C");
                // The Temp folder itself is removed as well, so the next entry's walk sees only
                // that entry's extraction.
                deleteDir(FileCommonUtils.getFileByPath(tempBakFilePath));
            }
        }
        // The count covers extracted files, not archives, so one archive holding five receipts
        // adds five.
        logger.info(">>>>>>>>>张家港农商行-{}-{}-回单记录数量：{}", accNo, transDate, result.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Returns false, and skips the download, when the file link is null or empty or the achieve
     * way matches neither known value.
     */
    public boolean download(DownloadListDetail detail, String destFolder, boolean isLastFile, BankFtpProperties bankFtpProperties, ChannelSftp sftp) {

        String ftpPath = bankFtpProperties.getFtpPath();
        // An empty configured path falls back to the root "/".
        ftpPath = EBGStringUtils.isEmpty(ftpPath) ? "/" : ftpPath;
        boolean result = false;

        // The link is the name on the bank side; the detail's file name is the local name to
        // rename to.
        String fileName = detail.getFileLink();
        String newFileName = detail.getFileName();
        if (fileName != null && fileName.length() > 0) {
            if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")
            ) {
                result = ftpDownload(destFolder, fileName, isLastFile, ftpPath, newFileName, sftp);
            } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
                result = localDownload(fileName, detail.getAccNo(), detail.getTransDate(), destFolder);
            }
        }
        return result;
    }

    /**
     * Downloads one file, renames it to newFileName inside destFolder and returns that outcome;
     * any exception is turned into a ReceiptException.
     */
    private boolean ftpDownload(String destFolder, String orgFileName, boolean isLastFile, String ftpPath, String newFileName, ChannelSftp sftp) {
        logger.info("下载张家港农商行文件名：" + orgFileName);
        boolean result;
        try {
            // 如果连接断了，再次连接上
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp();
            }
            result = SFTPUtils.getInstance().downloadSingleFile(ftpPath, orgFileName, destFolder, sftp);
            logger.info(">>>>>>>>>FileCommonUtils使用D");
            File file = FileCommonUtils.getFileByPath(destFolder + File.separator + orgFileName);

            // When the file exists under its original name, the rename result replaces the
            // download result; for example, Temp/a.zip becomes Temp/b.zip. When the link and the
            // name are equal, it is a move onto the same name.
            if (file.exists()) {
                result = FileCommonUtils.moveFile(file, destFolder, newFileName);
            }
        } catch (Exception e) {
            // Any error is logged and rethrown so that the task fails instead of reporting success.
            result = false;
            logger.error("文件下载失败，文件名：" + orgFileName, e);
            // Only non-last entries close here, because the finally block already closes the
            // channel for the last one.
            if (!isLastFile) {
                SFTPUtils.getInstance().close(sftp);
            }
            throw new ReceiptException(e);
        } finally {
            // Runs on both success and failure, so the shared channel is closed once the final
            // entry has been tried.
            if (isLastFile) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        return result;
    }


    /**
     * Builds a BankReceiptApiUtil for the account and date and returns its download result into
     * destFolder unchanged.
     */
    private boolean localDownload(String orgFileName, String accNo, LocalDate transDate, String destFolder) {
        logger.info("下载张家港农商行文件名：" + orgFileName);
        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
        return bankReceiptApiUtil.downloadReceiptFile(orgFileName, destFolder);
    }

    /**
     * Deletes depth first: a file is deleted directly, and a folder is emptied recursively and
     * then removed. When listFiles returns null, the entry gets a plain delete. Failures are only
     * logged, never thrown.
     */
    private void deleteDir(File file) {
        if (file.isFile()) {
            boolean isDelete = file.delete();
            logger.info("文件名：{}-是否被删除：{}", file.getName(), isDelete);
        } else {
            File[] files = file.listFiles();
            if (files == null) {
                boolean isDelete = file.delete();
                logger.info("文件名：{}-是否被删除：{}", file.getName(), isDelete);
            } else {
                for (int i = 0; i < files.length; i++) {
                    deleteDir(files[i]);
                }
                boolean isDelete = file.delete();
                logger.info("文件名：{}-是否被删除：{}", file.getName(), isDelete);
            }
        }
    }


    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        // This code is distinct from BIZ_CODE_RECEIPT in Constants.
        return "ZRC_BankReceiptDownload";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("回单文件下载","BankReceiptDownloadImpl_2","ebg-receipt-banks-zrc-dc",new Object[0]);
    }
}
