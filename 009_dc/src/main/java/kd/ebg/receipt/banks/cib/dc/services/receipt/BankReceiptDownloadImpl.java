/*
 * Downloads the bank's receipt archives for one task's detail rows, unpacks them, and moves each
 * non-empty receipt into a backup folder for that account and date. match decides whether a
 * request is handled here. doBiz first calls init to fetch its services, then reads the login and
 * bank settings. For each detail not already matched and uploaded, it calls downloadFile and
 * passes the returned path to handleGzOrZipFile. That method scans the receive directory for
 * archives that belong to the detail, unpacks a .gz (holding a zip) or a .zip, and builds new
 * DownloadListDetail entries for the renamed files; these form the success response, and any
 * failure throws and ends the run.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cib.dc.services.receipt.util.FileUtil;
import kd.ebg.receipt.banks.cib.dc.services.receipt.util.ZipOrGZFilter;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptDownLoadException;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.EBCMatchParamService;
import kd.ebg.receipt.common.framework.services.receipt.EBCMatchRuleService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * The three service fields are filled by init at the start of every doBiz, so they are null until
 * doBiz has run once.
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    public DownloadListDetailService downloadListDetailService;

    public EBCMatchRuleService ebcMatchRuleService;

    public EBCMatchParamService ebcMatchParamService;

    /**
     * Fetches each service from the Spring context; the request argument is not read.
     */
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.ebcMatchRuleService = SpringContextUtil.getBean(EBCMatchRuleService.class);
        this.ebcMatchParamService = SpringContextUtil.getBean(EBCMatchParamService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // Accepts only a non-null request whose task status is present and equals the DOWNLOADING
        // id; a null request or null status returns false instead of throwing.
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
        // Even in DOWNLOADING status, the request is declined unless receipts are configured as
        // files or the code runs in a test environment.
        if (!RequestContextUtils.receiptFormatIsFile() && !FileCommonUtils.isTestEnv()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // Must come first, because downloadListDetailService is used further down.
        init(request);

        String bankVersionId = request.getBankVersionId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = request.getBankLoginId();

        // The backup folder is derived from the bank version, the account and the formatted
        // transaction date; handleGzOrZipFile moves the renamed receipts here.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId,
                accNo, LocalDateUtil.formatDate(transDate));
        BankLoginProperties loginProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class,
                bankLoginId);
        CibDcCommConfig cibDcCommConfig = EBConfigBuilder.getInstance().buildConfig(CibDcCommConfig.class,
                bankLoginId);

        String ip = loginProperties.getIp();
        // Parsed once before the loop, so a missing or non-numeric port setting throws
        // NumberFormatException before any download starts.
        int filePort = Integer.parseInt(cibDcCommConfig.getReceiptDownloadPort());
        String fileReceivePath = cibDcCommConfig.getFileReceivePath();

        long taskId = request.getTaskId();
        // These are the rows already stored for the task; Result instead collects new details
        // built from the extracted files, not these rows.
        List<DownloadListDetail> detailList = downloadListDetailService.selectByRefId(taskId);
        List<DownloadListDetail> Result = new ArrayList<>(16);

        // When no receive path is configured, a fixed directory ending in the current account id
        // is used, so each account gets its own folder.
        if (EBGStringUtils.isEmpty(fileReceivePath)) {
            // 默认固定的目录来存放回单文件
            fileReceivePath = "/mservice/bin/receipt/cib/" + RequestContext.get().getAccountId();
        }
        // Copied into a variable that is never reassigned, so the lambda below can capture it.
        String finalFileReceivePath = fileReceivePath;

        // Details are processed in order; any exception leaves the lambda as a ReceiptException
        // and stops forEach, so later details are not downloaded and no response is returned.
        detailList.forEach(detail -> {
            String fileLink = detail.getFileLink();
            String fileName = detail.getFileName();
            String filePath = null;
            try {
                // A detail is skipped only when matching and uploading both succeeded; any other
                // combination is downloaded again.
                if (detail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId() && detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId())
                {return;} //已同步成功的回单不做处理
                // The configured receipt download IP, when not empty, takes the place of the login
                // IP.
                String receiptDownloadIp = ip;
                if (!EBGStringUtils.isEmpty(cibDcCommConfig.getReceiptDownloadIp())) {
                    receiptDownloadIp = cibDcCommConfig.getReceiptDownloadIp();
                }
                // Created if missing, so the download and the later directory scan have a target.
                File fileReceiveFile = FileCommonUtils.getFileByPath(finalFileReceivePath);
                if (!fileReceiveFile.exists()) {
                    fileReceiveFile.mkdirs();
                }
                logger.info("兴业银行下载回单文件-fileName:{} length:{} -fileId:{} length:{}", fileName,fileName.length(),fileLink,fileLink.length());
                filePath = downloadFile(fileName,fileLink,receiptDownloadIp,filePort,finalFileReceivePath);
                logger.info("兴业银行下载回单文件返回路径-filePath:{} length:{}",filePath,filePath.length());
            }catch (Exception e){
                logger.error("兴业银行下载回单文件-ERROR:"+e.getMessage());
                throw new ReceiptException(e);
            }
            logger.info("下载成功!  文件存放路径为："+filePath);
            // An empty path counts as failure; a non-empty one is unpacked, and the details it
            // yields are appended to Result.
            if (!EBGStringUtils.isEmpty(filePath)) {
                Result.addAll(handleGzOrZipFile(filePath,finalFileReceivePath,accNo,bakFilePath,fileName,fileLink,transDate));
            }else {
                throw new ReceiptException(ResManager.loadKDString("下载回单文件失败", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-cib-dc"));
            }
        });

        // Result is empty when every detail was skipped as already synced.
        return BankReceiptHandleResponseEB.success(Result);
    }

    /**
     * 解压下载到的gz或zip回单文件，重命名后移动到备份目录，并返回回单文件明细
     */
    public static List<DownloadListDetail> handleGzOrZipFile(String filePath,String fileReceivePath,String accNo,String destFolder
            ,String fileName,String fileLink,LocalDate transDate) {
        List<DownloadListDetail> Result = new ArrayList<>(16);
        int GZNameIndex = filePath.lastIndexOf(File.separator);
        String pathTail = filePath.substring(GZNameIndex + 1);
        // Used only for the log and the error text, e.g. path /recv/R 1.zip.gz gives tail R
        // 1.zip.gz and then R1.
        String zipFileName = pathTail.replaceAll("\\.gz", "").replaceAll("\\.zip", "").replaceAll(" ", "");

        File fileReceivePathFile = FileCommonUtils.getFileByPath(fileReceivePath);
        // Extensions are removed from the name and link before they go to ZipOrGZFilter, which
        // decides which files in the receive directory belong to this detail.
        fileName = fileName.replaceAll("\\.gz", "").replaceAll("\\.zip", "");
        fileLink = fileLink.replaceAll("\\.gz", "").replaceAll("\\.zip", "");
        ZipOrGZFilter zipQrGZFilter = new ZipOrGZFilter(fileName,fileLink);
        File[] matchFiles = fileReceivePathFile.listFiles(zipQrGZFilter);
        // When no file is accepted, ReceiptDownLoadException is thrown with the space-free base
        // name from the downloaded path.
        if (matchFiles.length == 0) {
            logger.info("兴业银行-文件下载任务-{}目录下不存在文件名为：{} 的文件 ", fileReceivePath, zipFileName);
            throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("不存在文件名为：%s 的文件", "BankReceiptDownloadImpl_6", "ebg-receipt-banks-cib-dc"), zipFileName));
        }

        // Directories are skipped; each remaining file goes to the first branch whose extension
        // text occurs anywhere in its name, so a name containing both .gz and .zip takes the gz
        // branch.
        for (File matchFile : matchFiles) {
            if (!matchFile.isDirectory()) {

                String receiptFileName = matchFile.getName();
                String path = matchFile.getPath();

                logger.info("兴业银行-文件下载任务-{}目录下匹配存在文件名为：{} 的文件 ", fileReceivePath, receiptFileName);
                if (receiptFileName.contains(".gz")) {
                    // The gz is expected to hold a zip: /recv/a b.zip.gz is unpacked to
                    // /recv/ab.zip, which is then unzipped.
                    String zipOutFilePath = path.replaceAll(" ", "").replaceAll("\\.gz", "").replaceAll(" ", "");
                    boolean unGzResult = GZFileUtils.unGzFile(path, zipOutFilePath);
                    logger.info("兴业银行-文件下载任务-解压GZ文件-结果:{} ", unGzResult);
                    if (unGzResult) {
                        // Continuing the example, /recv/ab.zip is unzipped into directory
                        // /recv/ab.
                        String unZipDir = zipOutFilePath.replaceAll("\\.gz", "").replaceAll("\\.zip", "");
                        unGzResult = GZFileUtils.unZipFiles(zipOutFilePath, unZipDir);
                        logger.info("兴业银行-文件下载任务-解压ZIP文件-GZFileUtils--结果:{} zipFilePath:{} unZipDir:{}", unGzResult, zipOutFilePath, unZipDir);
                        if (unGzResult){
                            File accFile = FileCommonUtils.getFileByPath(unZipDir);
                            boolean isHaveEmptyFile = false;//是否存在大小为0的文件标记
                            if (accFile.exists()) {
                                // Only direct children of the unpacked directory are examined.
                                File[] files = accFile.listFiles();
                                if (files != null && files.length > 0) {
                                    logger.info("兴业银行-{}-{}-文件下载任务-目录：{}-扫描到的文件数量：{}", accNo, transDate,unZipDir ,files.length);
                                    for (File file : files) {
                                        long length = file.length();
                                        logger.info("兴业银行-{}-{}-文件下载任务-目录：{}-文件大小：{}", accNo, transDate,file.getPath() ,length);
                                        // Zero-length files are neither reported nor moved; they
                                        // only set the flag.
                                        if (length > 0) {
                                            String oldName = file.getName();
                                            // The first eight characters of the name are a prefix,
                                            // so each extracted name needs at least eight
                                            // characters. Example: ABCDEFGHrest.pdf with account
                                            // 123 becomes ABCDEFGH_123_ABCDEFGHrest.pdf.
                                            String newName = oldName.substring(0,8)+"_"+accNo+"_"+oldName;
                                            //用于上传的回单文件明细信息
                                            DownloadListDetail downloadListDetail = new DownloadListDetail();
                                            downloadListDetail.setFileName(newName);
                                            // The link keeps the extracted name, while fileName
                                            // holds the prefixed name used in destFolder.
                                            downloadListDetail.setFileLink(file.getName());
                                            // Added before the move, so the detail is returned
                                            // even when moveFile reports false.
                                            Result.add(downloadListDetail);
                                            boolean isSuccess = FileCommonUtils.moveFile(file, destFolder, newName);//移动回单文件到统一文件存放目录
                                            logger.info("兴业银行-文件下载任务-重命名回单文件-目录：{}-文件是否移动成功：{}  newName:{} 文件大小：{}", destFolder,isSuccess,newName ,length);
                                        }else {
                                            isHaveEmptyFile = true;
                                        }
                                    }
                                }
                                logger.info("兴业银行-文件下载任务--获取账号文件明细完毕...");
                            }
                            // The downloaded archive is kept when any extracted file was empty;
                            // the intermediate zip and the unpacked folder are removed either way.
                            if (!isHaveEmptyFile)FileCommonUtils.deleteAllFile(path); // 删除GZ文件
                            FileCommonUtils.deleteAllFile(zipOutFilePath); //删除解压后的zip文件
                            FileCommonUtils.deleteAllFile(unZipDir); //删除解压后的zip文件夹
                        }
                    }
                } else if (receiptFileName.contains(".zip")) {
                    // Here the archive is unzipped directly, e.g. /recv/a b.zip into directory
                    // /recv/ab.
                    String outFilePath = path.replaceAll(" ", "").replaceAll("\\.zip", "").replaceAll(" ", "");

                    boolean unZipResult = GZFileUtils.unZipFiles(path, outFilePath);
                    logger.info("兴业银行-文件下载任务-解压ZIP文件-结果:{} ", unZipResult);
                    if (unZipResult) {
                        File accFile = FileCommonUtils.getFileByPath(outFilePath);
                        boolean isHaveEmptyFile = false;//是否存在大小为0的文件标记
                        if (accFile.exists()) {
                            File[] files = accFile.listFiles();
                            if (files != null && files.length > 0) {
                                for (File file : files) {
                                    long length = file.length();
                                    logger.info("兴业银行-文件下载任务-目录：{}-文件大小：{}  ", file.getPath() , length);
                                    if (length > 0) {
                                        String oldName = file.getName();
                                        String newName = oldName.substring(0,8)+"_"+accNo+"_"+oldName;
                                        //用于上传的回单文件明细信息
                                        DownloadListDetail downloadListDetail = new DownloadListDetail();
                                        downloadListDetail.setFileName(newName);
                                        downloadListDetail.setFileLink(file.getName());
                                        Result.add(downloadListDetail);
                                        boolean isSuccess = FileCommonUtils.moveFile(file, destFolder, newName);
                                        // After the move, the source is also deleted, and both
                                        // results are logged.
                                        boolean isDelete = file.delete();
                                        logger.info("兴业银行-文件下载任务-重命名回单文件-目录：{}-文件是否移动成功：{}  newName:{} 源文件是否删除成功：{}", destFolder,isSuccess ,newName , isDelete);
                                    }else {
                                        isHaveEmptyFile = true;
                                    }
                                }
                            }
                            logger.info("兴业银行-文件下载任务--获取账号文件明细完毕...");
                        }
                        // As in the gz branch, the zip itself survives only when an empty entry
                        // was found; the unpacked folder is always removed.
                        if (!isHaveEmptyFile)FileCommonUtils.deleteAllFile(path); // 删除zip文件
                        FileCommonUtils.deleteAllFile(outFilePath); //删除解压后的zip文件夹
                    }
                } else {
                    // A matched file with neither extension aborts the whole call; files from
                    // earlier matches have already been moved.
                    throw new ReceiptException(String.format(ResManager.loadKDString("不支持的回单格式:%s", "BankReceiptDownloadImpl_7", "ebg-receipt-banks-cib-dc"), receiptFileName));
                }
            }
        }
        return Result;
    }

    /**
     * 下载文件接口
     */
    private String downloadFile(String fileName,String fileLink,String ip,int filePort,String fileReceivePath) {
        // A new FileUtil is made for each call; the path it reports is returned unchanged, and
        // doBiz then checks whether it is empty.
        FileUtil fileUtil = new FileUtil();//创建文件工具类
        String path = "";
        try {
            path = fileUtil.downloadFile(fileName,fileLink,ip,filePort,fileReceivePath);//下载文件
        }catch (Exception e){
            logger.error("下载文件错误，银行返回错误:{}",e.getMessage());
            // The bank's message is carried into a localized ReceiptException, and the original
            // exception is kept as the cause.
            throw new ReceiptException(String.format(ResManager.loadKDString("下载文件错误，银行返回错误:%s", "BankReceiptDownloadImpl_8", "ebg-receipt-banks-cib-dc"), e.getMessage()),e);
        }
        return path;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Returns a constant business code; the description below is loaded through ResManager by
        // key and resource name, and getDeveloper returns null.
        return "BOC_NET_DC_DOWNLOAD";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中国银行回单文件下载", "BankReceiptDownloadImpl_5", "ebg-receipt-banks-cib-dc");
    }

}
