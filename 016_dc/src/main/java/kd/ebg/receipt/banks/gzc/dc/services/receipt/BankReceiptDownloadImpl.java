/*
 * Handles the download step of a receipt task. For each file entry recorded for the task, it looks
 * for the file in the local backup directory for the account and transaction date, and only when
 * the file is missing does it ask DownloadReceiptFileImpl to fetch it using the entry's stored
 * link. match picks requests in the downloading status, and init pulls the services from the
 * Spring context. doBiz returns every entry as the success result, whether it was fetched now or
 * already on disk.
 */
package kd.ebg.receipt.banks.gzc.dc.services.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.gzc.dc.services.receipt.api.DownloadReceiptFileImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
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

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    public DownloadListDetailService downloadListDetailService;

    public EBCReceiptInfoJsonService receiptInfoJsonService;


    /**
     * The services are looked up here rather than in a constructor, and doBiz calls init first on
     * every call, so both fields are set before they are used.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    /**
     * Accepts only a non-null request whose task status is non-null and equal to the DOWNLOADING
     * id. A null request or status gives false instead of an exception.
     */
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

    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        ChannelSftp sftp = null;
        String bankVersionId = request.getBankVersionId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // The existence check below looks for each entry's fileName inside this directory, which
        // is keyed by bank version, account and formatted transaction date.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        long taskId = request.getTaskId();
        // The entries are the DownloadListDetail records stored under the task id. Their fileLink
        // is the JSON that BankReceiptFetchListImpl builds, holding TransSeq, DcFlag and fileName.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);
        // One request object serves the whole loop, since account and date are the same for every
        // entry and only requestStr changes per file.
        BankReceiptRequest receiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).build();
        // 本地备份目录中不存在的回单文件才向银行下载
        for (DownloadListDetail downloadListDetail : downloadListDetails) {
            String fileName = downloadListDetail.getFileName();
            String fileLink = downloadListDetail.getFileLink();
            File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + fileName);
            if (!file.exists()) {
                receiptRequest.setRequestStr(fileLink);
                // A fresh downloader is created for each missing file, and the response it returns
                // is not examined here.
                IBankReceipt downloadReceiptFile = new DownloadReceiptFileImpl();
                downloadReceiptFile.doBiz(receiptRequest);
            }
            // Entries are added whether or not a download was needed, so the result keeps the size
            // and order of the stored list.
            result.add(downloadListDetail);
        }
        return BankReceiptHandleResponseEB.success(result);
    }


    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "GZC_BankReceiptDownload";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("赣州银行电子回单文件下载","BankReceiptDownloadImpl_0","ebg-receipt-banks-gzc-dc", new Object[0]);
    }
}
