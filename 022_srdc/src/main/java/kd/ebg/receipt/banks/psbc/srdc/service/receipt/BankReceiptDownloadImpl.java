/*
 * Downloads the receipt files listed for a task in the downloading state and turns them into final
 * receipt details. doBiz loads the task and its detail rows, then fetches each file through
 * download, over SFTP or the bank interface. handleDownloaded then either renames a PDF in place,
 * or unzips a zip and moves each PDF inside it into the account-and-date backup directory. One
 * SFTP channel is shared across the loop: download closes it after the last file, and doBiz closes
 * it in any other case when it is non-null. Any failure throws a ReceiptException and stops the
 * remaining files.
 */
package kd.ebg.receipt.banks.psbc.srdc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Enumeration;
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
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance()
            .getLogger(BankReceiptDownloadImpl.class);

    /**
     * These Spring beans are filled by init at the start of each doBiz call and stay null until
     * then.
     */
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;
    public DownloadTaskService downloadTaskService;

    //step2 下载
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
        this.downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    /**
     * Claims only tasks whose status is DOWNLOADING; a null request or a null status gives false
     * instead of an exception.
     */
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null)
            return false;
        Integer status = request.getTaskStatus();
        if (status == null)
            return false;
        if (status != TaskStatus.DOWNLOADING.getId())
            return false;
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        this.init(request);
        long taskId = request.getTaskId();
        ChannelSftp sftp = null;
        String bankLogin = request.getBankLoginId();
        String bankVersionId = request.getBankVersionId();
        String accNo = request.getAccNo();

        LocalDate transDate = request.getTransDate();

        // The task supplies the bank version, account and date for the zip target directory in
        // handDownloadedZip. The detail rows referencing this task form the file list.
        DownloadListTask task = this.downloadTaskService.findById(taskId);

        List<DownloadListDetail> downloadListDetails = this.downloadListDetailService.selectByRefId(taskId);

        // The config is read per bank login, and its receipt achieve way chooses between sftp and
        // bank_login in download.
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);

        // In sftp mode, one channel is opened up front when isAbort reports the current (still
        // null) channel as unusable. In any other mode sftp stays null.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp") && SFTPUtils.getInstance().isAbort(sftp)) {
            sftp = SFTPUtils.getInstance().getSftp(bankLogin);
        }
        boolean isLastFile = false;
        List<DownloadListDetail> result = new ArrayList<>(downloadListDetails.size());
        //邮储该系统地址-
        String bakPathParentPath = FileStorageUtil.getFileBakPath(bankLogin) + File.separator + transDate;
        //全路径
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        //循环遍历回单数据
        try {
            // Zip files and PDFs are saved to different places. For a transDate of 2024-01-01, a
            // zip goes under the login's backup path plus "/2024-01-01" (LocalDate.toString),
            // while a PDF goes to the per-account, per-date path from FileStorageUtil.
            for (int i = 0; i < downloadListDetails.size(); i++) {
                // Flags the final detail so that download closes the shared channel after it.
                if (i == (downloadListDetails.size() - 1)) {
                    isLastFile = true;
                }
                DownloadListDetail downloadListDetail = downloadListDetails.get(i);
                String fileName = downloadListDetail.getFileLink();
                String savePath = bakFilePath;
                //文件类型
                if (fileName.contains(".zip")) {
                    // The zip lands in the dated parent directory, and handDownloadedZip later
                    // moves its PDFs into the account/date directory.
                    savePath = bakPathParentPath;
                    logger.info("邮储银行电子回单推送格式为zip包");
                } else {
                    logger.info("邮储银行电子回单推送格式为pdf");
                }
                // download either returns true or throws, so a failure ends the loop and the task;
                // files already handled stay where they were moved.
                boolean isSuccess = download(downloadListDetail, savePath, bankLogin, isLastFile, bankFtpProperties, sftp);
                if (isSuccess) {
                    result.addAll(handleDownloaded(downloadListDetail, task, savePath));
                }
            }
        } finally {
            // The last download closes the channel itself; an empty list or an earlier failure does not reach it.
            if (!isLastFile && sftp != null) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Returns true when the file is already on disk or was fetched. It throws a ReceiptException
     * built by ErrorMsgUtil for every failure, including the one raised inside the try.
     */
    public boolean download(DownloadListDetail detail, String bakFilePath, String bankLogin, boolean isLastFile,
                            BankFtpProperties bankFtpProperties, ChannelSftp sftp) {
        boolean result = false;
        String ftpPath = "/";
        String accNo = detail.getAccNo();
        LocalDate transDate = detail.getTransDate();

        try {
            // A file already present at the target path counts as downloaded, so a rerun skips it.
            File receiptFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileLink());
            if (receiptFile.exists()) {
                return true;
            } else {
                if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                    // Reconnects before the transfer when the passed channel is reported aborted.
                    if (SFTPUtils.getInstance().isAbort(sftp)) {
                        sftp = SFTPUtils.getInstance().getSftp(bankLogin);
                    }
                    // The remote directory defaults to "/" unless the config holds a non-empty FTP
                    // path.
                    if (StringUtils.isNotEmpty(bankFtpProperties.getFtpPath())) {
                        ftpPath = bankFtpProperties.getFtpPath();
                    }
                    result = SFTPUtils.getInstance().downloadSingleFile(ftpPath, detail.getFileLink(), bakFilePath, sftp);
                } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
                    // bank_login mode fetches the file through the bank interface, using this
                    // detail's own account and date.
                    BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                    //调接口下载回单文件
                    result = bankReceiptApiUtil.downloadReceiptFile(detail.getFileLink(), bakFilePath);
                }
                // Reached when the transfer returns false or the achieve way is neither sftp nor
                // bank_login. The catch below wraps this exception again.
                if (!result)
                    throw new ReceiptException(String.format(ResManager.loadKDString("回单文件下载失败:%s", "BankReceiptDownloadImpl_5", "ebg-receipt-banks-psbc-srdc", new Object[0]), detail.getFileLink()));
            }
        } catch (Exception e) {
            String msg = ErrorMsgUtil.getSFTPErrorMSG(detail.getFileLink(), e.getMessage());
            throw new ReceiptException(msg, e);
        } finally {
            // Runs on early return, success and failure alike, so the last file always closes the
            // channel argument.
            if (isLastFile) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        return true;
    }

    /**
     * Zip links are delegated to handDownloadedZip. Any other file must already exist in savePath,
     * and it yields a single detail.
     */
    public List<DownloadListDetail> handleDownloaded(DownloadListDetail detail, DownloadListTask task, String savePath) {
        String fileName = detail.getFileLink();
        List<DownloadListDetail> result = new ArrayList<>(1);
        if (fileName.contains(".zip")) {
            return handDownloadedZip(detail, task, savePath);
        } else {
            File file = FileCommonUtils.getFileByPath(savePath + File.separator + detail.getFileLink());
            if (file.exists()) {
                // Renames the downloaded file within savePath from the bank's link name to the
                // detail's file name. The same detail is returned with its link unchanged.
                FileCommonUtils.moveFile(file, savePath, detail.getFileName());
                result.add(detail);
                return result;
            } else {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件不存在:", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-psbc-srdc", new Object[0]), detail.getFileLink()));
            }
        }
    }

    /**
     * Unpacks the zip into savePath/temp/<detail account>, then turns every PDF found into a new
     * detail named from detail.getFileName(). It throws when unzipping fails.
     */
    public List<DownloadListDetail> handDownloadedZip(DownloadListDetail detail, DownloadListTask task, String savePath) {
        //解压路径&账号
        String tempPath = savePath + File.separator + "temp" + File.separator + detail.getAccNo();
        // The final PDFs go to the task's account/date backup directory, not to savePath where the
        // zip sits.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(task.getBankVersionId(),
                task.getAccNo(),
                LocalDateUtil.formatDate(task.getTransDate()));

        String zipFilePath = savePath + File.separator + detail.getFileLink();
        //解压zip包文件
        boolean flag = unZipFiles(zipFilePath, tempPath);
        List<DownloadListDetail> result = new ArrayList<>(1);
        //文件名
        String newFileName = detail.getFileName();
        if (flag) {
            File unZipDir = FileCommonUtils.getFileByPath(tempPath);
            if (unZipDir.isDirectory()) {
                File[] files = unZipDir.listFiles();
                // Only two levels are read: files at the top, and files one directory down. Deeper
                // directories reach packDetail and are ignored, because it handles files only.
                for (File receiptFile : files) {
                    //如果打包格式是账号/日期/PDF，继续向下解压
                    if (receiptFile.isDirectory()) {
                        String nextPath = tempPath + File.separator + receiptFile.getName();
                        File nextFile = FileCommonUtils.getFileByPath(nextPath);
                        File[] nextFileList = nextFile.listFiles();
                        for (File nextReceiptFile : nextFileList) {
                             packDetail(bakFilePath, result, newFileName, nextReceiptFile);
                        }
                    }
                    // Directories are passed here as well, and packDetail skips them because they
                    // are not files.
                    packDetail(bakFilePath, result, newFileName, receiptFile);
                }
                // File.delete succeeds only on an empty directory; its result is logged but not
                // checked.
                boolean isDelete = unZipDir.delete();
                logger.info("文件是否被删除-{}：{}", unZipDir.getName(), isDelete);
            }
            return result;
        } else {
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("压缩包[", "BankReceiptDownloadImpl_2", "ebg-receipt-banks-psbc-srdc", new Object[0])).
                    append(detail.getFileLink()).append(ResManager.loadKDString("]解压缩失败", "BankReceiptDownloadImpl_3", "ebg-receipt-banks-psbc-srdc", new Object[0]));
            throw new ReceiptException(error.toString());
        }
    }


    //打包结果明细并移除文件
    public void packDetail(String bakFilePath, List<DownloadListDetail> result, String newFileName, File receiptFile) {
        // Each file becomes a new detail whose link is its name inside the zip. For example, with
        // newFileName "A-20240101-R1-S1.pdf", the first PDF keeps that name and the second, seen
        // when result.size() is 1, becomes "A-20240101-R1-S1-1.pdf".
        if (receiptFile.isFile()) {
            // The second and later PDFs of a zip get "-1", "-2"... before the extension, so none
            // overwrites another.
            String fileName = result.isEmpty() ? newFileName : newFileName.replace(".pdf", "-" + result.size() + ".pdf");
            DownloadListDetail downloadListDetail = new DownloadListDetail();
            downloadListDetail.setFileName(fileName);
            downloadListDetail.setFileLink(receiptFile.getName());
            result.add(downloadListDetail);
            //移动文件
            boolean isMove = FileCommonUtils.moveFile(receiptFile, bakFilePath, fileName);
            if (isMove) {
                //移动后删除文件
                boolean isDelete = receiptFile.delete();
                logger.info("文件是否被删除-{}：{}", receiptFile.getName(), isDelete);
            }
        }
    }

    /**
     * 解压Zip包文件
     *
     * @param zipFilePath String
     * @param descDir     String
     *                    描述：将zip包中的文件解压 压缩到指定目录
     */
    public static boolean unZipFiles(String zipFilePath, String descDir) {
        // Creates descDir when needed. Returns true only when every entry is read without an
        // IOException; on failure it logs and returns false, and files already written stay on
        // disk.
        boolean flag = false;
        File zipFile = FileCommonUtils.getFileByPath(zipFilePath);
        File pathFile = FileCommonUtils.getFileByPath(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        try (ZipFile zip = new ZipFile(zipFile)) {
            // The canonical target directory bounds every entry. An entry whose resolved path lies
            // outside it, for example through "..", raises an IOException and fails the whole
            // unzip.
            File destDir = pathFile.getCanonicalFile();
            for (Enumeration<? extends ZipEntry> entries = zip.getEntries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String zipEntryName = entry.getName();
                try (InputStream in = zip.getInputStream(entry)) {
                    // Drops everything up to the first "/" of the entry name, so
                    // "acc/20240101/a.pdf" becomes descDir + "/20240101/a.pdf". An entry with no
                    // "/" keeps its whole name under descDir. The replaceAll turns
                    // literal "*" into "/".
                    int slashIndex = zipEntryName.indexOf("/");
                    String entryPath = slashIndex >= 0 ? zipEntryName.substring(slashIndex) : "/" + zipEntryName;
                    String outPath = (descDir + entryPath).replaceAll("\\*", "/");
                    File outFile = FileCommonUtils.getFileByPath(outPath).getCanonicalFile();
                    if (!outFile.toPath().startsWith(destDir.toPath())) {
                        throw new IOException("压缩包条目路径超出解压目录: " + zipEntryName);
                    }
                    //判断路径是否存在,不存在则创建文件路径
                    File file = FileCommonUtils.getFileByPath(outPath.substring(0, outPath.lastIndexOf('/')));
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    //判断文件全路径是否为文件夹,如果是上面已经上传,不需要解压
                    if (FileCommonUtils.getFileByPath(outPath).isDirectory()) {
                        continue;
                    }

                    logger.info("准备解压: " + outPath);
                    try (OutputStream out = new FileOutputStream(outPath)) {
                        // Copies in 4096-byte chunks until read returns zero or -1.
                        byte[] buf1 = new byte[4096];
                        int len;
                        while ((len = in.read(buf1)) > 0) {
                            out.write(buf1, 0, len);
                        }
                        logger.info("解压" + outPath + " 完成。");
                    }
                }
            }
            flag = true;
        } catch (IOException e) {
            logger.error("解压缩失败", e);
        }
        return flag;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Identifies this download handler; the list step uses PSBC_SRDC_BankReceiptFetchList.
        return "PSBC_SRDC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中国邮政储蓄银行直联系统回单文件下载", "BankReceiptDownloadImpl_4", "ebg-receipt-banks-psbc-srdc", new Object[0]);
    }
}
