/*
 * Handles tasks in the DOWNLOADING state. For each list detail stored under the task id, it checks
 * whether that detail's file already sits in the backup directory for the account and trade date.
 * A detail whose file is found gets its path set and is returned. A missing file is only logged
 * and its detail dropped, so the step succeeds even when no file is present.
 */
package kd.ebg.receipt.banks.spdb.dc.service.receipt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.spdb.dc.constants.SpdbDcConstants;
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
 * 浦发银行回单下载：回单文件在获取列表时已解压到账号、交易日的备份目录，这里返回备份目录中存在文件的明细。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * A null request, or any status other than DOWNLOADING, is left to other handlers.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        return request != null && Objects.equals(request.getTaskStatus(), TaskStatus.DOWNLOADING.getId());
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // The details were stored with this task's id as their reference.
        List<DownloadListDetail> details = SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(request.getTaskId());
        // The directory is keyed on version id, account and the formatted trade date, so a
        // different date format would point to another directory.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(SpdbDcConstants.VERSION_ID, request.getAccNo(),
                LocalDateUtil.formatDate(request.getTransDate()));
        List<DownloadListDetail> result = new ArrayList<>(16);
        for (DownloadListDetail detail : details) {
            String filePath = bakFilePath + File.separator + detail.getFileName();
            // Only existence decides. A missing file removes its detail from the result instead of
            // failing the task.
            if (FileCommonUtils.getFileByPath(filePath).exists()) {
                detail.setBankFilePath(filePath);
                result.add(detail);
            } else {
                logger.info("浦发银行回单文件不在备份目录：{}", filePath);
            }
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "SPDB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("浦发银行回单文件下载", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-spdb-dc", new Object[0]);
    }
}
