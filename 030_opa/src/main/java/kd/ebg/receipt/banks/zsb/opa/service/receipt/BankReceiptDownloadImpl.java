/*
 * Second receipt step for the ZSB_OPA bank. For a task in the downloading state, it takes the file
 * list stored under the task id and makes sure each entry has a PDF in the backup folder for the
 * account and trade date. Entries whose file is already on disk are kept without a bank call. The
 * others are fetched one at a time through DownloadBankReceiptFile, which gets the entry's file
 * link as the bank file id and its file name as the local name. Only entries that end up with a
 * file are returned, and an empty result is raised as an error.
 */
package kd.ebg.receipt.banks.zsb.opa.service.receipt;

import com.google.common.collect.Maps;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zsb.opa.service.receipt.api.DownloadBankReceiptFile;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * @description 下载回单文件
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Both services are looked up from the Spring context by init, which doBiz calls first, so
     * they are null on a new instance until doBiz runs.
     */
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if ( status != TaskStatus.DOWNLOADING.getId()) {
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
        String transDateStr = LocalDateUtil.formatDate(transDate);
        // Each entry carries the bank file id in fileLink and the local PDF name in fileName, as
        // BankReceiptFetchListImpl fills them.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("ZSB_OPA", accNo, transDateStr);
        List<DownloadListDetail> result = new ArrayList<>(16);
        for (DownloadListDetail detail : downloadListDetails) {
            String receiptFileName = detail.getFileLink();
            String fileName = detail.getFileName();
            File receiptFile = FileCommonUtils.getFileByPath(bakFilePath, fileName);
            // A file already on disk counts as downloaded, so running the task again does not
            // fetch it a second time.
            if (receiptFile.exists()) {
                result.add(detail);
                continue;
            }
            DownloadBankReceiptFile downloadBankReceiptFile = new DownloadBankReceiptFile();
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            paramMap.put("receiptFileName", receiptFileName);
            paramMap.put("fileName", fileName);
            BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                    .accNo(accNo)
                    .transDate(transDate)
                    .paramsMap(paramMap)
                    .build();
            // A non-success bank code makes the download throw, which ends the whole loop. A
            // failed disk write instead returns a fail response, and that entry is simply left out
            // of the result.
            BankReceiptResponseEB bankReceiptResponseEB = downloadBankReceiptFile.doBiz(bankReceiptRequest);
            if (Objects.equals(bankReceiptResponseEB.getCode(), BankReceiptResponseEB.ResultEnum.SUCCESS.getCode())) {
                result.add(detail);
            }
        }

        // Reached when the stored list is empty or when no entry ended up with a file.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-zsb-opa" ,new Object[0]));
        }

        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "ZSB_OPA_BankReceiptDownload";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("回单文件下载", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-zsb-opa" ,new Object[0]);
    }


}
