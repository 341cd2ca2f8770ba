/*
 * Runs the download step of a receipt task for this bank's public-network channel. doBiz loads the
 * task's DownloadListDetail rows, keeps or drops rows already uploaded or matched, and passes the
 * rest to download. In pull mode, download hands each row to download_proxyMode, which tries four
 * sources in order: the per-account BAK folder, the day's bundle in the temp folder, an earlier
 * unzip of that bundle, and only then a fresh fetch by SFTP or through the front-end machine. A
 * PDF link is moved straight into BAK; an archive is unzipped and its matching PDFs are moved
 * there by handleUnZipPath.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.abc.dc.service.receipt.util.PDFFilter;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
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

import org.springframework.util.StringUtils;

/**
 * 农业银行公网版下载文件
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    /**
     * Set only by init, so it stays null until doBiz has run init.
     */
    public DownloadListDetailService downloadListDetailService;

    /**
     * Fetches the service bean from the Spring context on every call; the request argument is not
     * read.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }


    /**
     * Accepts a request only when its task status equals the DOWNLOADING id; a null request or
     * null status is rejected before any comparison.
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
        // Must come first, because the service used on the next lines is assigned only in init.
        init(request);
        long taskId = request.getTaskId();
        //主动和被动模式都过应该走到这里，所以这里不用区分模式，待定
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);
        // isToday picks the rule for each row. For today's date, rows already uploaded or matched
        // are returned unchanged so their state is reported, and every other row is downloaded.
        // For a past date, finished rows are dropped and only rows whose link contains ".zip" are
        // downloaded. Example: yesterday's row with link "a.pdf" that is neither uploaded nor
        // matched is left out of the result.
        boolean isToday = request.getTransDate().equals(LocalDate.now());
        for (int i = 0; i < downloadListDetails.size(); i++) {
            DownloadListDetail downloadListDetail = downloadListDetails.get(i);
            if (downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()
                    || downloadListDetail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId()) {
                //主动推送模式 || 主动查询成功模式
                if (isToday) {
                    // 只是拿状态不更新
                    result.add(downloadListDetail);
                }
                continue;
            }
            // When isToday is true the link is not read, so a null link only matters for past
            // dates.
            if (isToday || (downloadListDetail.getFileLink().contains(".zip"))) {
                // 如果是被动拉取模式，则需要检测是否需要下载
                List<DownloadListDetail> details = download(downloadListDetail);
                result.addAll(details);
            }
        }
        return BankReceiptHandleResponseEB.success(result);
    }


    /**
     * Returns one or more entries per input row; in push mode the row itself is the only entry.
     */
    public List<DownloadListDetail> download(DownloadListDetail detail) {
        String bankLoginId = detail.getBankLoginId();

        List<DownloadListDetail> result = new ArrayList<>(16);
        // 1. 计算回单模式
        AbcDcCommonConfig config = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class, bankLoginId);
        // Only the exact string "true" selects push mode; any other value, including "TRUE", takes
        // the pull path.
        boolean isPushed = config.getAbcPushMode().equals("true");
        if (!isPushed) {
            logger.info("开始下载非主动推送模式的中国农业银行公网版回单-{}-{}", detail.getAccNo(),detail.getTransDate());
            result.addAll(download_proxyMode(detail, bankLoginId));
        } else {
            // 主动推送模式已上传的文件不需要再次下载，直接返回
            result.add(detail);
        }
        return result;
    }


    /**
     * 被动拉取模式：下载过程说明
     *
     * @param detail
     * @param bankLogin
     * @return
     */
    private List<DownloadListDetail> download_proxyMode(DownloadListDetail detail, String bankLogin) {

        // Each return below is a list of entries whose bank file path points into the per-account
        // BAK folder, except PDF entries built by pdfOperation.
        List<DownloadListDetail> detailList = new ArrayList<>(16);
        String transDateStr = LocalDateUtil.formatDate(detail.getTransDate());
        String bankVersionId = detail.getBankVersionId();
        String accNo = detail.getAccNo();
        // The folder where a downloaded bundle or PDF lands before it is unpacked or moved, one
        // per bank version and date.
        String tempPath = FileStorageUtil.getFileBakPath(detail.getBankVersionId()) + File.separator + transDateStr;
        //解压后路径
        String unZipDir = FileStorageUtil.getFileBatchBakPathByTransDate(detail.getBankVersionId(), transDateStr);
        //BAK路径
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, transDateStr);


        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);
        //获取FTP路径
        String ftpPath = bankFtpProperties.getFtpPath();
        // A blank or missing FTP path falls back to the server root.
        ftpPath = StringUtils.hasText(ftpPath) ? ftpPath : "/";

        //获取批量文件名
        String batchFileName = detail.getFileLink();

        //判断文件是否已存在于BAK目录
        File bakFile = FileCommonUtils.getFileByPath(bakFilePath);

        // The same filter arguments are used in handleUnZipPath, so both places select the same
        // receipts for this account and date.
        PDFFilter fitler = new PDFFilter(accNo, transDateStr, "pdf");
        // 首先在BAK路径校验一下文件是否已经存在，不存在 - 执行下一步
        if (bakFile.exists()) {
            // 已存在-目录下
            File[] files = bakFile.listFiles(fitler);
            // files is null when the BAK path cannot be listed, which the count and the check
            // below allow for.
            logger.info("中国农业银行公网版回单下载本地已存在回单文件-文件个数:{}-{}", files == null ? 0 : files.length,accNo);
            // An existing BAK folder with no matching PDFs does not stop the search; it falls
            // through to the bundle checks. A PDF link names one receipt of the day, so the other
            // receipts already in the folder are not its result.
            if (files != null && files.length > 0 && !batchFileName.toLowerCase(Locale.ENGLISH).contains(".pdf")) {
                // Each entry keeps the bundle name as its link and points its bank file path at
                // the copy already in BAK.
                for (File file : files) {
                    DownloadListDetail listDetail = new DownloadListDetail();
                    listDetail.setFileName(file.getName());
                    listDetail.setFileLink(batchFileName);
                    listDetail.setBankFilePath(bakFilePath + File.separator + file.getName());
                    detailList.add(listDetail);
                }
                return detailList;
            }
        }
        //不存在-校验总包方式下载的回单是否存在
        boolean existed = FileCommonUtils.getFileByPath(tempPath, batchFileName).exists();
        if (existed) {
            //如果压缩包已经下载
            //1.判断下是不是PDF
            if (batchFileName.toLowerCase(Locale.ENGLISH).contains("pdf")) {
                //2.如果是PDF，则需要将PDF文件移动至BAK路径
                File file = FileCommonUtils.getFileByPath(tempPath + File.separator + batchFileName);
                // The downloaded PDF is moved into BAK under the row's own file name, and the
                // bundle steps after the if block are skipped.
                DownloadListDetail listDetail = pdfOperation(file, bakFilePath, detail.getFileName());
                detailList.add(listDetail);
                return detailList;
            }
            // 如果不是PDF，则需要解压
            logger.info("下载中国农业银行公网版回单文件-回单文件已存在-解压压缩包-{}-{}-{}", accNo, transDateStr, batchFileName);
            // After unzipping, control falls through to the shared step that collects this
            // account's files.
            GZFileUtils.unZipFiles(tempPath + File.separator + batchFileName, unZipDir);
        } else {
            //如果BAK路径和TEMP路径下都不存在原始压缩包，则需要通过SFTP服务/前置机从FTP服务器上下载
            //首先判断下不是PDF文件，如果是PDF文件，则需要直接移动至BAK路径

            boolean isPdf = batchFileName.toLowerCase(Locale.ENGLISH).contains(".pdf");
            // Where an earlier unzip of the day's bundle would have left this account's receipts.
            // Other accounts on the same date reuse that bundle without fetching it again.
            String realAccNoReceiptPath = unZipDir + File.separator + accNo;
            File accNoReceiptPath = FileCommonUtils.getFileByPath(realAccNoReceiptPath);
            if (!isPdf) {
                //非pdf-则判断解压后的维度存不存在，如果存在则直接拼接符合条件的文件名-保存。
                if (accNoReceiptPath.exists() && accNoReceiptPath.listFiles().length > 0) {
                    logger.info("下载中国农业银行公网版回单文件-回单文件已存在-{}-{}-{}", accNo, transDateStr, batchFileName);
                    return handleUnZipPath(realAccNoReceiptPath, bakFilePath, accNo, transDateStr, batchFileName);
                }
            }
            //sftp下载
            boolean flag = false;
            ChannelSftp sftp = null;
            //判断文件名
            if (batchFileName.isEmpty()) {
                throw new ReceiptException(ResManager.loadKDString("获取到的总包文件名为空", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-abc-dc"));
            }
            // Only "sftp" and "bank_login" fetch anything. Any other value leaves flag false, and
            // the check after the fetch throws.
            if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                if (SFTPUtils.getInstance().isAbort(sftp)) {
                    sftp = SFTPUtils.getInstance().getSftp();
                }
                logger.info("下载中国农业银行公网版回单文件-SFTP方式-{}-{}-{}", accNo, transDateStr, batchFileName);
                try {
                    flag = SFTPUtils.getInstance().downloadSingleFile(ftpPath, batchFileName, tempPath, sftp);
                } finally {
                    // The channel is closed in finally, so it is released even when the download
                    // throws.
                    SFTPUtils.getInstance().close(sftp);
                }
            } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
                logger.info("下载中国农业银行公网版回单文件-前置机方式-{}-{}-{}", accNo, transDateStr, batchFileName);
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, detail.getTransDate());
                flag = bankReceiptApiUtil.downloadReceiptFile(batchFileName, tempPath);
            }

            if (!flag) {
                throw new ReceiptException(ResManager.loadKDString("获取到的总包文件名为空", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-abc-dc"));
            }
            File file = FileCommonUtils.getFileByPath(tempPath + File.separator + batchFileName);
            // A fetched PDF skips unzipping and goes straight to BAK, as in the temp-folder case
            // above.
            if(isPdf) {
                DownloadListDetail listDetail = pdfOperation(file, bakFilePath, detail.getFileName());
                detailList.add(listDetail);
                return detailList;
            }
            //解压
            GZFileUtils.unZipFiles(tempPath + File.separator + batchFileName, unZipDir);
        }
        // Narrowed to this account's subfolder, because the unzip writes every account of the
        // bundle under the date folder.
        unZipDir = unZipDir + File.separator + accNo;
        logger.info("中国农业银行公网版回单下载本地已下载回单文件-文件存放目录:{}-{}-{}", accNo,transDateStr,unZipDir);
        detailList = handleUnZipPath(unZipDir, bakFilePath, accNo, transDateStr, batchFileName);
        // The bundle is deleted only after handleUnZipPath returns normally. If no receipts are
        // found it throws first and the bundle stays in the temp folder for the next attempt.
        File totalFile = FileCommonUtils.getFileByPath(tempPath, batchFileName);
        if (totalFile.exists()) {
            boolean isDelete = totalFile.delete();
            logger.info("中国农业银行公网版回单下载-删除总包-{}-{}-{}", accNo,batchFileName, isDelete);
        }
        return detailList;
    }


    /**
     * Lists the filtered files in unZipDir and records an entry for each one. It then moves each
     * file to bakFilePath, removes the folder once it is empty, and throws when no entry was
     * recorded.
     */
    public List<DownloadListDetail> handleUnZipPath(String unZipDir, String bakFilePath, String accNo, String transDateStr, String batchFileName) {

        File unZipFile = FileCommonUtils.getFileByPath(unZipDir);
        PDFFilter fitler = new PDFFilter(accNo, transDateStr, "pdf");
        List<DownloadListDetail> detailList = new ArrayList<>(16);
        if (unZipFile.exists()) {
            //获取符合规则的文件个数
            File[] files = unZipFile.listFiles(fitler);
            // files is read without a null check, so unZipDir must be a listable directory once it
            // exists.
            logger.info("中国农业银行公网版-非主动推送模式-筛选到的回单文件数量：{}", files.length);
            List<String> fileList = new ArrayList<>(16);
            if (files.length > 0) {
                //不为空，说明已经有文件了，需要遍历所有文件
                for (int j = 0; j < files.length; j++) {
                    fileList.add(files[j].getName());
                    DownloadListDetail downloadListDetail = new DownloadListDetail();
                    downloadListDetail.setFileName(files[j].getName());
                    downloadListDetail.setFileName(files[j].getName());
                    downloadListDetail.setFileLink(batchFileName);
                    downloadListDetail.setBankFilePath(bakFilePath + File.separator + files[j].getName());
                    detailList.add(downloadListDetail);
                }
            }
            logger.info("获取账号文件明细完毕...");
            //遍历筛选到的文件集合，将文件全部移动至指定的BAK路径
            for (String receiptName : fileList) {
                File sourceFile = FileCommonUtils.getFileByPath(unZipDir + File.separator + receiptName);
                if (sourceFile.exists()) {
                    boolean isMove = FileCommonUtils.moveFile(sourceFile, bakFilePath, sourceFile.getName());
                    if (isMove) {
                        // The source is deleted only after a successful move, so a failed move
                        // never loses the receipt.
                        boolean isDelete = sourceFile.delete();
                        logger.info("中国农业银行公网版回单下载-删除总包-{}-{}-{}-{}", accNo,transDateStr,sourceFile.getName(), isDelete);
                    }
                }
            }
            logger.info("转移文件到bak目录完毕...");
            File accFile = FileCommonUtils.getFileByPath(unZipDir);
            // The folder is removed only when nothing is left, so files the filter did not select
            // keep it in place.
            if (accFile.exists() && accFile.isDirectory() &&
                    accFile.listFiles().length == 0) {
                boolean isDelete = accFile.delete();
                logger.info("中国农业银行公网版-当前目录：{}-{} 回单文件已经全部转移需要删除该目录...", unZipDir,isDelete);
            }
            logger.info("删除文件完毕...");
        }
        // A missing folder and a folder with no matching files both end here.
        if (detailList.size() == 0) {
            throw new ReceiptException(String.format(ResManager.loadKDString("未检查到银行账号[%1$s]在交易日期%2$s的回单文件",
                    "BankReceiptDownloadImpl_6",
                    "ebg-receipt-banks-abc-dc"), accNo, transDateStr));

        }
        return detailList;
    }


    /**
     * The move result is not checked. The entry's link is set to the target folder rather than the
     * bundle name, and no bank file path is set, unlike the entries from handleUnZipPath.
     */
    public DownloadListDetail pdfOperation(File file, String filePath, String fileName) {
        FileCommonUtils.moveFile(file, filePath, fileName);
        DownloadListDetail listDetail = new DownloadListDetail();
        listDetail.setFileName(fileName);
        listDetail.setFileLink(filePath);
        return listDetail;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        // A fixed code that identifies this handler.
        return "ABC_DC_BankReceiptDownload";
    }

    public String getBizDesc() {
        // A localized description loaded under the key BankReceiptDownloadImpl_4.
        return ResManager.loadKDString("农业银行公网版回单文件下载", "BankReceiptDownloadImpl_4", "ebg-receipt-banks-abc-dc");
    }
}
