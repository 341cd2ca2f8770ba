/*
 * Downloads the bank's receipt archives for a task whose status is DOWNLOADING, then unpacks them
 * into the backup directory for that account and date. doBiz first calls downloadAllDetail. Under
 * a distributed lock, that method loads the detail rows of every DOWNLOADING task for the current
 * tenant and bank version, and fetches each zip or rar not yet on disk, by SFTP or by the bank API
 * as configured. doBiz then reads only this task's rows. It checks each archive's size, unzips it,
 * moves every extracted file into the backup directory and returns their names. The services used
 * here are set by init, which doBiz calls first.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.ebg.receipt.banks.boc.net.service.receipt.util.SFTPUtils;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.ErrorMsgUtil;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptDownLoadException;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Set by init from the Spring context and null until then; downloadAllDetail and doBiz both
     * depend on it.
     */
    public DownloadListDetailService downloadListDetailService;
    private DownloadTaskService downloadTaskService;

    /**
     * Looks up both services from the Spring context; the request argument is not used.
     */
    public void init(BankReceiptHandleRequest receiptHandleRequest) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    /**
     * Accepts only requests whose task status equals the DOWNLOADING id; a null request or a null
     * status returns false, so this handler is not picked.
     */
    @Override
    public boolean match(BankReceiptHandleRequest receiptHandleRequest) {
        if (receiptHandleRequest == null)
            return false;
        Integer status = receiptHandleRequest.getTaskStatus();
        if (status == null) return false;
        if (status != TaskStatus.DOWNLOADING.getId()) return false;

        return true;
    }

    /**
     * 1、先在本地找是否有该文件，如果存在跳过下载
     * 2、如果本地没有，去远程下载文件。
     * 3、压缩包类型文件解压后，将其中的回单文件移动到备份目录
     *
     * @param request
     * @return 解压得到的回单文件列表
     */
    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        // Handed on as null; a connection is only opened inside downFileByFileName, when SFTPUtils
        // reports the one it holds as aborted.
        ChannelSftp sftp = null;//sftp链接
        String bankVersionId = request.getBankVersionId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = request.getBankLoginId();
        // Per-login settings; their receipt achieve way chooses between SFTP and bank API download
        // in downFileByFileName.
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        long taskId = request.getTaskId();
        logger.info("中国银行回单下载-taskId：{},accNo:{}-日期：{}", taskId, accNo, transDate);

        // Backup directory keyed by bank version, account and formatted date; archives and the
        // extracted receipt files both end up here.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        //先下载文件
        //文件已经下载、则跳过，不再重新下载；不存在则远程批量下载。
        downloadAllDetail(request, bankFtpProperties, sftp);

        logger.info("中国银行回单下载-批量下载完成-taskId：{},accNo:{}-日期：{}", taskId, accNo, transDate);

        //返回压缩包的处理结果
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        // Only rows whose ref id is this task are handled below, even though downloadAllDetail may
        // have fetched files for other tasks too.
        logger.info("中国银行回单下载-下载的回单数量："+downloadListDetails.size());
        List<DownloadListDetail> result = new ArrayList<>(16);
        for (int i = 0; i < downloadListDetails.size(); i++) {
            DownloadListDetail detail = downloadListDetails.get(i);
            // Throws ReceiptDownLoadException for an empty file or one between 19000 and 21000
            // bytes, which ends doBiz and leaves later rows unprocessed.
            checkLoaclFile(detail);
            String fileName = detail.getFileName();
            // A substring match, so names that merely contain ".zip" or ".rar" count as archives;
            // any other row adds nothing to the result.
            if (fileName.contains(".rar") || fileName.contains(".zip")) {
                String filePath = bakFilePath + File.separator + fileName;
                // The extraction directory is the archive path with the extension removed, e.g.
                // "/bak/abc.zip" becomes "/bak/abc"; every occurrence of either extension is
                // stripped.
                String outFilePath = filePath.replace(".zip", "").replace(".rar","");
                File file = FileCommonUtils.getFileByPath(filePath);
                // The archive is absent when its download failed or an earlier check deleted it,
                // so it is skipped.
                if(!file.exists()){
                    logger.info("中行-{}-{}-{}-本地不存在该压缩包", accNo, transDate, fileName);
                    continue;
                }
                boolean flag = GZFileUtils.unZipFiles(filePath, outFilePath);

                //解压成功
                if (flag) {
                    // Extraction only yields results when the output path is a directory.
                    File unZipDir = FileCommonUtils.getFileByPath(outFilePath);
                    if (unZipDir.isDirectory()) {
                        File[] files = unZipDir.listFiles();
                        int deleteCount = 0;
                        // Each extracted file is reported by name only, with the link equal to the
                        // name, because it is moved into bakFilePath next.
                        for (File receiptFile : files) {
                            //将文件保存到result
                            DownloadListDetail downloadListDetail = new DownloadListDetail();
                            downloadListDetail.setFileName(receiptFile.getName());
                            downloadListDetail.setFileLink(receiptFile.getName());
                            result.add(downloadListDetail);
                            //移动文件
                            boolean isMove = FileCommonUtils.moveFile(receiptFile, bakFilePath, receiptFile.getName());
                            if (isMove) {
                                boolean isDelete = receiptFile.delete();
                                logger.info("文件是否被删除-{}：{}", receiptFile.getName(), isDelete);
                                deleteCount++;
                            }
                        }
                        // The extraction directory is removed only when every file in it was
                        // moved, e.g. 3 files with 3 moves; one failed move keeps the directory.
                        if(deleteCount == files.length){
                            boolean isDelete = unZipDir.delete();
                            logger.info("文件是否被删除-{}：{}", unZipDir.getName(), isDelete);
                        }
                    }
                } else {

                    // A failed unpack deletes the archive, so isExistsLoaclFile no longer finds it
                    // and a later run downloads it again.
                    boolean isDelete = file.delete();
                    logger.info("中国银行回单文件解压缩失败-文件名：{}-{}", fileName, isDelete);
                }
            }
        }

        // No receipts were extracted, e.g. every archive was missing or empty, so the task fails
        // instead of reporting success.
        if (result.size() == 0)
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件为空", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-boc-net", new Object[0]));

        //返回解压得到的回单文件列表
        return BankReceiptHandleResponseEB.success(result);
    }


    /**
     * 判断本地文件是否存在
     *
     * @param detail
     * @return
     */
    public boolean isExistsLoaclFile(DownloadListDetail detail) {
        // Returns false without touching the disk when the row is already FAILED, which forces a
        // new download; otherwise checks the same backup path that doBiz unpacks from.
        boolean flag = false;

        if (detail.getStatus().equals(TaskStatus.FAILED.getId()))
            return false;

        String filePath = FileStorageUtil.getFileBakPathByAccNoAndDate(detail.getBankVersionId(), detail.getAccNo(), LocalDateUtil.formatDate(detail.getTransDate()));
        filePath += File.separator + detail.getFileName();
        File file = FileCommonUtils.getFileByPath(filePath);
        flag = file.exists();

        logger.info("回单文件：{} 是否存在：{}",filePath,flag);
        return flag;
    }

    /**
     * 获取想要的文件
     *
     * @param detail 需要被下载的回单
     * @return 是否下载成功
     */
    public boolean downFileByFileName(DownloadListDetail detail, boolean isLastFile, BankFtpProperties bankFtpProperties, ChannelSftp sftp) {
        // Downloads one archive into the backup directory and returns whether it arrived; failures
        // are logged and recorded on the row, not thrown.
        String fileName = detail.getFileName();
        String bankVersionId = detail.getBankVersionId();
        String bankLoginId = detail.getBankLoginId();
        String accNo = detail.getAccNo();
        LocalDate transDate = detail.getTransDate();
        // Local target; the same path that isExistsLoaclFile and checkLoaclFile inspect.
        String filePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate)) + File.separator + fileName;
        boolean flag = false;
        // Remote directory; it is set from the config only when a new connection is opened below,
        // with an empty config value becoming "/".
        String ftpPath = "";
        try {
            //下载文件
            if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                //判断sftp连接是否正常
                if (SFTPUtils.getInstance().isAbort(sftp)) {
                    //重新获取sftp链接
                    sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
                    ftpPath = bankFtpProperties.getFtpPath();
                    ftpPath = (EBGStringUtils.isEmpty(ftpPath) ? "/" : ftpPath);

                }
                // Reassigning sftp above affects only this call's parameter, not the caller's
                // variable.
                flag = SFTPUtils.getInstance().downloadSingleFile(ftpPath, detail.getFileName(), filePath, sftp);
            }
            //api拉取方式
            if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
                // API mode builds a helper bound to the account and date and fetches by file name;
                // a configured way that is neither "sftp" nor "bank_login" leaves flag false.
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                flag = bankReceiptApiUtil.downloadReceiptFile(detail.getFileName());
            }
            if (flag)
                logger.info("当前回单文件[" + fileName + "]下载成功");
            else
                logger.info("当前回单文件[" + fileName + "]下载失败");
        } catch (Exception e) {
            // Any exception becomes a false result, with an SFTP error message stored on the row's
            // expmsg.
            String msg = ErrorMsgUtil.getSFTPErrorMSG(fileName, e.getMessage());
            logger.error("账号：{}-下载回单文件["+fileName+"]失败：{}", accNo, e.getMessage());
            detail.setExpmsg(msg);
            return false;
        }finally {
            // The close runs in finally, so it also happens after an exception, and it closes
            // whatever this call's sftp variable refers to.
            if (isLastFile) {
                //下载完成后，需要关闭连接通道
                logger.info("关闭sftp连接");
                SFTPUtils.getInstance().close(sftp);
            }
        }

        return flag;
    }

    /**
     * 校验本地文件大小，文件为空或压缩包内无回单时抛出异常
     *
     * @param detail
     */
    public void checkLoaclFile(DownloadListDetail detail) {
        // Validates a downloaded archive before it is unpacked; a file that is not on disk passes
        // without any check.
        String bankVersionId = detail.getBankVersionId();
        String accNo = detail.getAccNo();
        LocalDate transDate = detail.getTransDate();
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));

        long oldSize = 0L;
        String fileName = detail.getFileName();
        String filePath = bakFilePath + File.separator + fileName;
        File file = FileCommonUtils.getFileByPath(filePath);
        if (file.exists()) {
            oldSize = file.length();
            // Integer division, e.g. 20480 bytes is logged as 20KB.
            logger.info("文件：" + detail.getFileName() + "文件大小为" + oldSize / 1000 + "KB");
            // An empty file marks the row FAILED, is deleted, and stops the task with an
            // exception.
            if (oldSize == 0) {
                detail.setStatus(TaskStatus.FAILED.getId());
                detail.setExpmsg(String.format(ResManager.loadKDString("文件：%s文件大小为0", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-boc-net", new Object[0]), detail.getFileName()));
                // The file is deleted before throwing, so that isExistsLoaclFile no longer finds
                // it and a later run downloads it again.
                file.delete();
                throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("银行推送的压缩包[%s]中不存在电子回单文件", "BankReceiptDownloadImpl_2", "ebg-receipt-banks-boc-net", new Object[0]), detail.getFileName()));
            }
            // A size strictly between 19000 and 21000 bytes is treated as an archive holding no
            // receipts, e.g. 20000 fails while 21000 passes; the row is marked FAILED and the file
            // deleted so it is fetched again.
            if (oldSize > 19000 && oldSize < 21000) {
                logger.info("文件[" + detail.getFileName() + "]的大小为" + oldSize / 1000 + "KB，该压缩包内没有回单文件");
                detail.setStatus(TaskStatus.FAILED.getId());
                detail.setExpmsg(String.format(ResManager.loadKDString("银行推送的压缩包[%s]中不存在电子回单文件", "BankReceiptDownloadImpl_2", "ebg-receipt-banks-boc-net", new Object[0]), detail.getFileName()));
                file.delete();
                throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("银行推送的压缩包[%s]中不存在电子回单文件", "BankReceiptDownloadImpl_2", "ebg-receipt-banks-boc-net", new Object[0]), detail.getFileName()));
            }
        }


    }

    /**
     * 用于批量下载回单文件
     *
     * @param request
     * @param bankFtpProperties
     * @param sftp
     */
    public void downloadAllDetail(BankReceiptHandleRequest request, BankFtpProperties bankFtpProperties, ChannelSftp sftp) {
        // One lock name for every instance of this handler. tryLock does not wait: when another
        // holder has it, no download happens and doBiz works with whatever files are already
        // local.
        String cacheName = "BOC_NET_DOWNLOAD_LOCK";
        DLock lock = DLock.create(cacheName, ResManager.loadKDString("中行sftp回单下载分布式锁", "BankReceiptDownloadImpl_3", "ebg-receipt-banks-boc-net", new Object[0]));
        try {
            if (lock.tryLock()) {

                List<Integer> status = new ArrayList<>(16);
                status.add(TaskStatus.DOWNLOADING.getId());
                String customId = EBContext.getContext().getCustomID();
                // All DOWNLOADING tasks of this tenant and bank version are collected, not just
                // the requested one, so one run downloads files for several tasks.
                List<DownloadListTask> taskList = downloadTaskService.findByCoustomIdAndStatusListAndBankVersion(customId, status, request.getBankVersionId());
                logger.info("中国银行回单下载-需要下载的回单任务数量：" + taskList.size());
                //搜索获得id集合
                List<Long> refids = taskList.stream().map(o -> o.getId()).collect(Collectors.toList());
                logger.info("中国银行回单下载-需要下载的回单文件数量："+refids.size());
                List<DownloadListDetail> detailList = downloadListDetailService.findByRefids(refids);
                for (int i = 0; i < detailList.size(); i++) {
                    DownloadListDetail detail = detailList.get(i);
                    logger.info("中国银行回单下载-需要下载的回单文件名："+detail.getFileName());
                    if ((detail.getFileName().contains(".zip") || detail.getFileName().contains(".rar")) && !isExistsLoaclFile(detail)) {
                        // True only for the final row of detailList, so the connection is closed
                        // only when that row itself needs a download.
                        boolean isLast = i == detailList.size() - 1;
                        // The return value is ignored; a failed file simply stays absent and doBiz
                        // skips it.
                        downFileByFileName(detail, isLast, bankFtpProperties, sftp);
                    }
                }

            }
        } catch (Exception e) {
            // The exception is logged and rethrown wrapped as a service exception, which fails the
            // whole doBiz call.
            logger.error(String.format("获取中行sftp回单下载分布式锁出现异常,%s", e.getMessage()));
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        } finally {
            logger.info("中行sftp回单下载分布式锁释放");
            lock.unlock();
        }

    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        // Identifier under which this handler is registered.
        return "BOC_NET_DC_DOWNLOAD";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("中国银行回单文件下载", "BankReceiptDownloadImpl_4", "ebg-receipt-banks-boc-net", new Object[0]);
    }

}
