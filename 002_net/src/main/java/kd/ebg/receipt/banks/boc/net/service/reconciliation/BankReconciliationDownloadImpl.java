/*
 * Downloads the statement archives listed in a reconciliation task and turns each archive into one
 * detail record per PDF inside it. match fails outright when the current bank login lacks
 * reconciliation support, and otherwise accepts only tasks in DOWNLOADING status. doBiz pins the
 * account to the fixed "balanceReconciliation" value and reads each detail's fileLink as JSON. It
 * fetches the named archive over SFTP or the front proxy into a backup folder keyed by login and
 * date, unpacks it, and stamps the notice's identifiers onto every PDF found. An empty overall
 * result is an error.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation;

import com.alibaba.fastjson.JSONObject;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankReconciliationDownloadHandleImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.FileCommonUtils;

public class BankReconciliationDownloadImpl extends AbstractBankReconciliationDownloadHandleImpl implements IBankReconciliationHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReconciliationDownloadImpl.class);

    /**
     * A null request returns false before anything else. An unsupported login then throws rather
     * than returning false, so that check runs ahead of the status test.
     */
    @Override
    public boolean match(BankReconciliationHandleRequest request) {
        //支持对账单文件下载
        if (request == null) {
            return false;
        }
        Boolean isSupportTaskType = RequestContextUtils.isSupportReconciliation(EBContext.getContext().getBankLoginID());
        if (!isSupportTaskType) {
            throw new ReceiptException(ResManager.loadKDString("该银行不支持对账单", "BankReconciliationDownloadImpl_0", "ebg-receipt-banks-boc-net"));
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Only the DOWNLOADING stage is handled here; the list-fetch handler matches PROCESSING
        // instead.
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    /**
     * The request's task must be non-null. Both the request and its task get the same fixed
     * account value that doBiz also passes to logging and the proxy download.
     */
    public void init(BankReconciliationHandleRequest request) {
        request.setAccNo("balanceReconciliation");
        ReconciliationInfo reconciliationInfo = request.getTask();
        reconciliationInfo.setAccNo("balanceReconciliation");
        request.setTask(reconciliationInfo);

    }

    @Override
    public BankReconciliationHandleResponseEB doBiz(BankReconciliationHandleRequest request) {
        init(request);
        String bankLoginId = request.getBankLoginId();
        LocalDate transDate = request.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);
        String accNo = "balanceReconciliation";
        String bankVersionId = request.getBankVersionId();
        FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        List<ReconciliationDetail> downloadListDetails = request.getDetails();
        List<ReconciliationDetail> result = new ArrayList<>(16);

        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance()
                .buildConfig(BankFtpProperties.class, bankLoginId);
        request.getTask();
        //直联备份\{BankLoginId}\{date}数据通用
        String bankLogin = EBContext.getContext().getBankLoginID();
        // Archives live under the login's backup directory followed by the date string. download
        // writes into this folder and getListByGZFile reads from the same folder.
        String bakPathParentPath = FileStorageUtil.getReconciliationFileBakPath(bankLogin)
                + File.separator + transDateStr;
        for (int i = 0; i < downloadListDetails.size(); i++) {
            ReconciliationDetail downloadListDetail = downloadListDetails.get(i);
            String fileLink = downloadListDetail.getFileLink();
            JSONObject jsonObject = null;
            try {
                // fileLink holds the notice JSON stored by the fetch-list step. A parse failure
                // aborts the whole task instead of skipping that entry.
                jsonObject = JSONObject.parseObject(fileLink);
            } catch (Exception e) {
                throw new ReceiptException(e);
            }
            String fileName = downloadListDetail.getFileName();
            String reconciliationNo = jsonObject.getString("reconciliationNo");
            String protocolNo = jsonObject.getString("protocolNo");
            String yearMonth = jsonObject.getString("yearMonth");
            // download throws when the archive is absent, so a single missing file fails every
            // entry.
            download(fileName, transDate, accNo, bankLoginId, bankFtpProperties, bakPathParentPath);
            List<ReconciliationDetail> details = getListByGZFile(bakPathParentPath, fileName);
            // One archive can yield several PDFs, and each inherits its parent notice's number,
            // year-month, protocol number and raw fileLink.
            for (ReconciliationDetail detail : details) {
                detail.setReconciliationNo(reconciliationNo);
                detail.setYearMonth(yearMonth);
                detail.setReconciliationProtocolNo(protocolNo);
                detail.setFileLink(fileLink);
                result.add(detail);
            }
        }
        // This also triggers when every archive unpacked to no PDFs.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的对账单文件为空", "BankReconciliationDownloadImpl_1", "ebg-receipt-banks-boc-net"));
        }
        return BankReconciliationHandleResponseEB.success(result);
    }

    /**
     * The configured receipt achieve way picks the route: "sftp" opens a session, downloads one
     * file and closes it, while "bank_login" goes through the front proxy path. The returned flag
     * is only logged; success is judged by the file existing afterwards.
     */
    public void download(String zipName, LocalDate transDate, String accNo,
                         String bankLoginId, BankFtpProperties bankFtpProperties, String bakPathParentPath) {
        ChannelSftp sftp = null;
        boolean flag;
        // Eight-digit year-month-day form, used only in the log lines.
        String localDate=transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            String sftp_path = bankFtpProperties.getFtpPath();
            // An empty configured path falls back to the server root "/".
            sftp_path = EBGStringUtils.isEmpty(sftp_path) ? "/" : sftp_path;
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
            }
            flag = SFTPUtils.getInstance().downloadSingleFile(sftp_path, zipName, bakPathParentPath, sftp);
            SFTPUtils.getInstance().close(sftp);
            logger.info("BOC_DC-压缩包SFTP下载方式下载-{}-{}-压缩包：{}-下载是否成功：{}", accNo, localDate, zipName, flag);
        } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
            String ftpPath = bankFtpProperties.getFrontProxyPath();
            BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
            flag = bankReceiptApiUtil.downloadReceiptFileWithPath(ftpPath, zipName, bakPathParentPath);
            logger.info("BOC_DC-压缩包代理程序下载-{}-{}-压缩包：{}-下载是否成功：{}", accNo, localDate, zipName, flag);
        }
        // Any other achieve way downloads nothing and reaches this check directly. A file left
        // from an earlier run also passes it.
        File file = FileCommonUtils.getFileByPath(bakPathParentPath + File.separator + zipName);
        if (!file.exists()) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("压缩包：[", "BankReconciliationDownloadImpl_2", "ebg-receipt-banks-boc-net")).append(zipName).append(ResManager.loadKDString("]不存在", "BankReconciliationDownloadImpl_3", "ebg-receipt-banks-boc-net"));
            throw new ReceiptException(errorMsg.toString());
        }

    }

    /**
     * Unpacks in two stages: gunzip to a .zip, then unzip into a directory named after the
     * archive. For example, "a.zip.gz" gives "a.zip" and the directory "a". Failure of either
     * stage returns an empty list instead of throwing.
     */
    public List<ReconciliationDetail> getListByGZFile(String bakPathParentPath, String zipName) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);
        String gzFilePath = bakPathParentPath + File.separator + zipName;
        //zip的输出文件
        String zipOutFilePath = bakPathParentPath + File.separator + zipName.replace(".gz", "").replace(".zip", "") + ".zip";
        boolean unGzResult = GZFileUtils.unGzFile(gzFilePath, zipOutFilePath);
        logger.info("中国银行-文件下载任务-解压GZ文件-结果:{} ", unGzResult);
        if (unGzResult) {
            //解压出来的文件目录
            String unZipDir = zipOutFilePath.replaceAll("\\.gz", "").replaceAll("\\.zip", "");
            unGzResult = GZFileUtils.unZipFiles(zipOutFilePath, unZipDir);
            logger.info("中国银行-文件下载任务-解压ZIP文件-GZFileUtils--结果:{} zipFilePath:{} unZipDir:{}", unGzResult, zipOutFilePath, unZipDir);
            if (unGzResult) {
                File accFile = FileCommonUtils.getFileByPath(unZipDir);
                File[] reconciliationFiles = accFile.listFiles();
                // Only the top level is scanned; files in subdirectories are not collected.
                for (File file : reconciliationFiles) {
                    String fileName = file.getName();
                    // The match is case-sensitive, so only names ending exactly in ".pdf" become
                    // details.
                    if (file.isFile() && file.getName().endsWith(".pdf")) {
                        ReconciliationDetail reconciliationDetail = new ReconciliationDetail();
                        reconciliationDetail.setFileName(fileName);
                        reconciliationDetail.setBankFilePath(file.getPath());
                        reconciliationDetails.add(reconciliationDetail);
                    }
                }
            }
        }
        return reconciliationDetails;
    }

    @Override
    public String getDeveloper() {
        return "lw";
    }


    /**
     * The code differs from the fetch-list handler's BOC_NET_ code, which lets the two handlers be
     * told apart.
     */
    @Override
    public String getBizCode() {
        return "BOC_DC_BankReconciliationDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中国银行对账单文件下载", "BankReconciliationDownloadImpl_4", "ebg-receipt-banks-boc-net");
    }
}
