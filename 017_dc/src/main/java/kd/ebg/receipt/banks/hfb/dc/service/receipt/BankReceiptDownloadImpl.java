/*
 * Handles receipt tasks in the downloading state for HFB_DC. It reads the detail rows stored for
 * the task and fetches each file from its link into the backup folder for the account and
 * transaction date. It then returns the rows with their local paths set. A file already present in
 * that folder is not requested again, so rerunning the step only downloads what is missing. Rows
 * come back in the order the detail service returns them.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.hfb.dc.service.receipt.utils.DownloadUtils;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 恒丰银行回单下载：按明细的下载地址（HTTP GET）把回单文件保存到账号、交易日的备份目录，已下载的文件不再请求。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request never matches, and only the DOWNLOADING status id does; the status is
        // compared by id with Objects.equals.
        return request != null && Objects.equals(request.getTaskStatus(), TaskStatus.DOWNLOADING.getId());
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        DownloadListDetailService downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        List<DownloadListDetail> details = downloadListDetailService.selectByRefId(request.getTaskId());
        // The folder is keyed by the fixed version id HFB_DC, the account and the formatted
        // transaction date, so each account and day gets its own folder.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("HFB_DC", request.getAccNo(),
                LocalDateUtil.formatDate(request.getTransDate()));
        List<DownloadListDetail> result = new ArrayList<>(16);
        for (DownloadListDetail detail : details) {
            String filePath = bakFilePath + File.separator + detail.getFileName();
            // This existence check makes the step repeatable: a file left by an earlier run is
            // reused and no request is sent for it.
            if (!FileCommonUtils.getFileByPath(filePath).exists()) {
                logger.info("恒丰银行回单下载-{}-{}：{}", request.getAccNo(), detail.getFileName(), detail.getFileLink());
                DownloadUtils.download(detail.getFileLink(), detail.getFileName(), bakFilePath);
            }
            // The path is set whether or not the file was fetched in this run, so every returned
            // row carries its local path.
            detail.setBankFilePath(filePath);
            result.add(detail);
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "HFB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("恒丰银行回单文件下载", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-hfb-dc", new Object[0]);
    }
}
