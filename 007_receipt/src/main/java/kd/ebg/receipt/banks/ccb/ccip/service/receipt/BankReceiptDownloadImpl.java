/*
 * Handles receipt tasks that are in the downloading state. match accepts only requests whose task
 * status is DOWNLOADING. doBiz loads the task's download detail records and passes each one to
 * download. download reads the push-mode setting for the bank login. In push mode the detail is
 * returned as is; otherwise download_proxyMode fetches the file through the front proxy and saves
 * it under a backup path built from bank version, account and transaction date. Only details whose
 * file already exists or was written are returned, so the success response lists just those. The
 * service fields are set by init, which doBiz calls first.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.RequestUtil;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 处理下载中的任务：推送模式直接返回明细，否则通过前置机下载回单文件并保存到本地。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);



    /**
     * Filled from the Spring context by init on every doBiz call rather than injected; it stays
     * null until init runs.
     */
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;


    /**
     * Fetches both services from the Spring context; the request argument is not read.
     */
    public void init (BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);

    }


    @Override
    public boolean match(BankReceiptHandleRequest request) {

        // A null request or a null status returns false instead of throwing, so this handler
        // declines the request.
        if (request == null)
            return false;
        Integer status = request.getTaskStatus();
        if (status == null)
            return false;
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }


    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);

        String bankLoginId = request.getBankLoginId();
        long taskId = request.getTaskId();
        // Details are found by using the task id as their ref id; an empty list yields a success
        // response with an empty result.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16); // 定义返回下载成功的
        boolean isLastFile = false;
        for (int i = 0; i < downloadListDetails.size(); i++) {
            // isLastFile becomes true only for the final element; with three details it is false,
            // false, true.
            if (i == downloadListDetails.size() - 1) {
                isLastFile = true;
            }
            DownloadListDetail downloadListDetail = downloadListDetails.get(i);

            List<DownloadListDetail> details = download(downloadListDetail, isLastFile, bankLoginId); // 每个文件都是独立的一个方法
            // A detail whose file could not be obtained comes back as an empty list, so it is
            // dropped from the result instead of failing the task.
            result.addAll(details);
        }
        return BankReceiptHandleResponseEB.success(result);
    }


    public List<DownloadListDetail> download(DownloadListDetail detail, boolean isLastFile, String bankLoginId) {
        List<DownloadListDetail> result = new ArrayList<>(16);

        // Push mode is on only when the config value equals exactly "true"; any other value, such
        // as "TRUE", selects proxy mode. The config is looked up again for every detail.
        boolean isPushed =  EBConfigBuilder.getInstance().buildConfig(CCBCCIPCommConfig.class, bankLoginId).getCcipPushMode().equals("true");
        if (!isPushed) {
            result.addAll(download_proxyMode(detail));
        }else{
            // In push mode the detail passes through unchanged and no local file path is set.
            result.add(detail);
        }



        return result;
    }


    public List<DownloadListDetail> download_proxyMode(DownloadListDetail detail) {

        List<DownloadListDetail> detailList = new ArrayList<>(16);
        String bankVersionId = detail.getBankVersionId();
        String accNo = detail.getAccNo();
        LocalDate transDate = detail.getTransDate();
        // Files are kept per bank version, account and formatted transaction date, so the same
        // file name under another date or account goes to a different directory.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        boolean flag = false;
        String filePath = bakFilePath + File.separator + detail.getFileName();
        // A file that already exists is reused without contacting the bank, so a rerun of the task
        // skips files already saved.
        if (!FileCommonUtils.getFileByPath(filePath).exists()) {
            // The request carries the detail's file link, and the response string is turned into
            // bytes by hexStr2Byte before it is written.
            String requestStr = RequestUtil.getDownloadFileRequestStr(detail.getFileLink());
            String rsp = RequestUtil.sendFileReq2Proxy(requestStr);
            // A null or empty response leaves the detail out of the list; nothing is written and
            // no error is raised.
            if (rsp != null && !rsp.isEmpty()) {
                byte[] fileBytes = RequestUtil.hexStr2Byte(rsp);
                flag = FileCommonUtils.write2File(fileBytes, filePath);
                logger.info("建设银行现金直连版回单下载保存是否成功：{} 文件目录：{}", flag, filePath);
                // The bank file path is set only after a successful write, so a failed write
                // returns an empty list.
                if(flag){
                    detail.setBankFilePath(filePath);
                    detailList.add(detail);
                }
            }

        }else{
            detail.setBankFilePath(filePath);
            detailList.add(detail);
        }
        return detailList;

    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CCB_CCIP_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("建设银行现金直连版回单文件下载", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-ccb-ccip", new Object[0]);
    }

}
