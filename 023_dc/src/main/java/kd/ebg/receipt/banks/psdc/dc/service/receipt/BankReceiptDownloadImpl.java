/*
 * Downloads every receipt file listed under one task into a backup folder built from version,
 * account and date, then renames each file to its target name. doBiz runs when the task status is
 * DOWNLOADING. It resolves its services, loads the child rows by task id, reads whether receipts
 * come by SFTP or through the bank_login API, opens one SFTP channel if needed and calls download
 * once per row. download checks that the link stays inside the backup folder, skips rows whose
 * renamed file already exists, fetches the file under its link name, confirms it arrived and moves
 * it to the target name. The shared channel is closed after the final row, or earlier when a row
 * fails.
 */
package kd.ebg.receipt.banks.psdc.dc.service.receipt;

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
 * 下载回单文件
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    // 日志
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    // 从Spring容器获取的服务类
    public DownloadListDetailService downloadListDetailService;
    /**
     * Both services are looked up from the Spring context in init, which runs on each doBiz call;
     * they are null before that.
     */
    public EBCReceiptInfoJsonService receiptInfoJsonService;

    public BankReceiptDownloadImpl() {

    }

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        // Only requests whose task status id equals DOWNLOADING are accepted; a null request or a
        // null status yields false.
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status.intValue() != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // The services must be resolved before selectByRefId below uses them.
        init(request);
        long taskId = request.getTaskId();
        ChannelSftp sftp = null;
        String bankLogin = request.getBankLoginId();
        String bankVersionId = request.getBankVersionId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();

        // 根据父任务id查询出所有下载的任务列表
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);

        // 获取回单获取方式（sftp或bank_login）
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);

        // sftp连接建立，如果不是sftp方式忽略即可
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp(bankLogin);
            }
        }

        // 遍历所有文件下载链接文件到服务器上
        boolean isLastFile = false;
        List<DownloadListDetail> result = new ArrayList<>(downloadListDetails.size());
        // Every row of the task is saved into this one folder, built from version id, account and
        // formatted transaction date.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        for (int i = 0; i < downloadListDetails.size(); i++) {
            if (i == downloadListDetails.size() - 1) {
                isLastFile = true;
            }
            DownloadListDetail downloadListDetail = downloadListDetails.get(i);
            // download throws on any failure, so one bad row stops the loop and no partial list is
            // returned.
            DownloadListDetail detail = download(downloadListDetail, bakFilePath, bankLogin, isLastFile, bankFtpProperties, sftp);
            result.add(detail);
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 下载单个回单文件并按目标文件名存入备份目录
     */
    public DownloadListDetail download(DownloadListDetail detail, String bakFilePath, String bankLogin, boolean isLastFile, BankFtpProperties bankFtpProperties, ChannelSftp sftp) {
        // Stays true when the way is neither "sftp" nor "bank_login". In that case nothing is
        // fetched, and the existence check below throws unless the file was already there.
        boolean result = true;
        // Remote base directory passed to the SFTP download together with the link.
        String ftpPath = "/";
        String accNo = detail.getAccNo();
        LocalDate transDate = detail.getTransDate();

        try {
            // 文件链接须落在备份目录之内
            if (!isInsideDir(bakFilePath, detail.getFileLink())) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件下载失败:%s", "BankReceiptDownloadImpl_3", "ebg-receipt-banks-psbc-dc", new Object[0]), detail.getFileLink()));
            }

            // 查询备份路径看文件是否已经存在，存在则不需要重复下载，直接返回detail
            File receiptFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName());
            if (receiptFile.exists()) {
                return detail;
            }

            // 按配置的方式下载文件
            if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                // Reassigning the parameter affects only this call; doBiz keeps passing its
                // original reference to later rows.
                if (SFTPUtils.getInstance().isAbort(sftp)) {
                    sftp = SFTPUtils.getInstance().getSftp(bankLogin);
                }
                result = SFTPUtils.getInstance().downloadSingleFile(ftpPath, detail.getFileLink(), bakFilePath, sftp);
            } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")){
                // The API path builds a helper from the row's account and date, then downloads the
                // link into the backup folder.
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                result = bankReceiptApiUtil.downloadReceiptFile(detail.getFileLink(), bakFilePath);
            }

            // 下载失败抛出异常
            if (!result) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件下载失败:%s", "BankReceiptDownloadImpl_3", "ebg-receipt-banks-psbc-dc", new Object[0]), detail.getFileLink()));
            }

            // 校验文件是否存在
            File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileLink());
            if (!file.exists()) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件不存在:%s", "BankReceiptDownloadImpl_4", "ebg-receipt-banks-psbc-dc", new Object[0]), detail.getFileLink()));
            }
            // 更改文件名
            FileCommonUtils.moveFile(file, bakFilePath, detail.getFileName());
        } catch (Exception e) {
            // Wraps the cause with the link in an SFTP-style message. Every failure, including the
            // path check and the missing-file check, leaves this method as a ReceiptException.
            String msg = ErrorMsgUtil.getSFTPErrorMSG(detail.getFileLink(), e.getMessage());
            // The finally block closes the channel only for the last row, so a non-last row closes
            // it here; either way it is closed once per failure.
            if (!isLastFile) {
                SFTPUtils.getInstance().close(sftp);
            }
            throw new ReceiptException(msg, e);
        } finally {
            // Runs after success, skip or failure of the last row, so the shared channel is
            // released at the end of the task.
            if (isLastFile){
                SFTPUtils.getInstance().close(sftp);
            }
        }
        return detail;
    }

    /**
     * Canonical paths resolve "." and ".." segments, and Path.startsWith compares whole name
     * components, so a sibling such as "/bak2" does not count as inside "/bak". Example: with base
     * "/bak", the name "sub/../a.pdf" gives "/bak/a.pdf" and passes, while "." gives "/bak" itself
     * and fails.
     */
    private static boolean isInsideDir(String baseDir, String name) throws IOException {
        if (name == null || name.isEmpty()) {
            return false;
        }
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(baseDir + File.separator + name).getCanonicalFile();
        return target.toPath().startsWith(base.toPath()) && !target.equals(base);
    }


    @Override
    public String getDeveloper() {
        // Returns no developer name.
        return null;
    }

    @Override
    public String getBizCode() {
        return "PSBC_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("邮储银行直连版回单文件下载", "BankReceiptDownloadImpl_2", "ebg-receipt-banks-psbc-dc", new Object[0]);
    }
}
