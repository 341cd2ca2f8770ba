/*
 * Downloads the receipt files listed for a task in DOWNLOADING status from the bank's SFTP server
 * into a local backup folder. doBiz loads the task's list details and calls download once for
 * each. download reads the FTP settings for the bank login and checks that the remote link and the
 * target name both stay inside the destination folder. It then fetches the file, renames it to the
 * detail's file name and records the local path on the detail. Only details whose file arrived are
 * returned. Any fetch method other than sftp raises a ReceiptException.
 */
package kd.ebg.receipt.banks.ynhtb.dc.service.receipt;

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
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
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
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Both service fields are set by init at the start of each doBiz, so they stay null until
     * doBiz has run once.
     */
    public DownloadListDetailService downloadListDetailService;//Spring获取的对象
    public EBCReceiptInfoJsonService receiptInfoJsonService;

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // Accepts only tasks in DOWNLOADING status. A null request or a null status yields false
        // rather than an exception.
        if (request == null) {
            return false;
        }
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
        init(request);
        long taskId = request.getTaskId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLogin = request.getBankLoginId();
        String transDateStr = LocalDateUtil.formatDate(transDate, "yyyy-MM-dd");
        // These details were stored for this task ID when the task was processed.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        //红塔银行文件放在ZZB_DC的备份路径下
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("ZZB_DC", accNo, transDateStr);
        List<DownloadListDetail> result = new ArrayList<>(16);
        for (DownloadListDetail detail : downloadListDetails) {
            // Each download closes its own SFTP channel. Only details whose file arrived are
            // returned. Failed ones are dropped silently.
            boolean flag = download(detail, bakFilePath, bankLogin);
            if (flag) {
                result.add(detail);
            }
        }
        // Reports success even when every download failed and the list is empty.
        return BankReceiptHandleResponseEB.success(result);

    }

    /**
     * 根据获取文件的方式不同自行实现
     */
    public boolean download(DownloadListDetail detail, String destFolder, String bankLogin) {
        boolean result = true;
        // The FTP config is rebuilt for every detail, because download is called once per detail.
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);
        String ftpPath = bankFtpProperties.getFtpPath();//根路径
        // An empty root path falls back to the server root "/".
        ftpPath = EBGStringUtils.isEmpty(ftpPath) ? "/" : ftpPath;
        // The comparison is case sensitive, so only the exact value "sftp" takes this branch.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            // Both values are checked because the link builds the downloaded path and the name
            // builds the renamed path. If either escapes the folder, the method returns false
            // without opening a connection.
            if (!isInsideFolder(destFolder, detail.getFileLink()) || !isInsideFolder(destFolder, detail.getFileName())) {
                logger.info("回单文件路径不在目标目录下：{}，{}", detail.getFileLink(), detail.getFileName());
                return false;
            }
            ChannelSftp sftp = null;
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp(bankLogin);
            }
            try {
                // The flag returned here is kept only when the file is found on disk. Otherwise it
                // is forced to false below.
                result = SFTPUtils.getInstance().downloadSingleFile(ftpPath, detail.getFileLink(), destFolder, sftp);
                // The file is expected under its remote link name, directly in the destination
                // folder.
                File file = FileCommonUtils.getFileByPath(destFolder + File.separator + detail.getFileLink());
                if (file.exists()) {
                    // Renames the file in place to the name built by BankReceiptFetchListImpl. The
                    // stored path is what the rest of the flow reads afterwards.
                    FileCommonUtils.moveFile(file, destFolder, detail.getFileName());
                    detail.setBankFilePath(destFolder + File.separator + detail.getFileName());
                } else {
                    //说明文件下载失败了，文件没有正常放在目标文档路径下
                    result = false;
                }
            } finally {
                // The channel is closed even when the download throws, and the exception still
                // propagates to doBiz.
                SFTPUtils.getInstance().close(sftp);
            }
        } else {
            throw new ReceiptException(ResManager.loadKDString("红塔银行仅支持通过sftp的方式获取文件，请在[配置项]-[银行配置]-[回单获取方式]选择\"远程sftp获取\"",
                    "BankReceiptDownloadImpl_0", "ebg-receipt-banks-ynhtb-dc", new Object[0]));
        }
        return result;
    }

    /**
     * Canonicalizes both paths, which resolves ".." and symbolic links, then compares them by path
     * elements. For example, with folder /bak the name "a.pdf" passes, "../x.pdf" resolves to
     * /x.pdf and fails, and /bak2 fails because Path.startsWith compares whole elements. A null
     * name, the folder itself, or an IOException all count as outside.
     */
    private static boolean isInsideFolder(String folder, String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(folder + File.separator + name).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getDeveloper() {
        // The developer, biz code and biz description are all left null for this handler.
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
