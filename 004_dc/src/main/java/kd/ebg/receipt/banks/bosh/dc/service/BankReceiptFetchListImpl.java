/*
 * Handles the PROCESSING stage of a receipt task. It asks BankReceiptImpl for the receipt list of
 * one account and date, then downloads each receipt PDF from the bank's front-end server into that
 * account's and date's backup folder. It returns one detail per saved file. The server address and
 * port come from bank parameters, and the session ID comes from the running request context. The
 * later DOWNLOADING stage serves the records without downloading again.
 */
package kd.ebg.receipt.banks.bosh.dc.service;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.bosh.dc.service.api.receipt.BankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.DownloadUtils;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) return false;

        Integer status = request.getTaskStatus();
        if (status == null) return false;
        // Claims only non-null requests whose status is PROCESSING, which keeps this handler
        // separate from the download handler.
        if (status != TaskStatus.PROCESSING.getId()) return false;

        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // Eight-digit yyyyMMdd form, used only to build the backup folder path.
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        List<DownloadListDetail> result = new ArrayList<>(16);
        logger.info("获取电子回单请求信息：\n accNo = " + accNo + " and transDate = " + transDate + "\n");
        //1:获取备份文件目录
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("BOSH_DC", accNo, transDateStr);
        // The list request carries only the account and the date.
        BankReceiptRequest req = buildReq(accNo, transDate);
        BankReceiptImpl fetchR = new BankReceiptImpl();
        BankReceiptResponseEB fetchResp = fetchR.doBiz(req);
        // Each map is one receipt entry, keyed by bank field names such as ApsNo, Amount and
        // DbCrdtFlg.
        List<Map<String, String>> datas = (List<Map<String, String>>) fetchResp.getData();
        //2：逐条下载回单文件到备份目录
        int count = 1;
        // Read once before the loop, since the same server serves every receipt.
        String ip = RequestContextUtils.getBankParameterValue("ip");
        String port = RequestContextUtils.getBankParameterValue("exchangePort");
        for (Map<String, String> data : datas) {
            // Read for each entry, so every URL carries the session ID current at that moment.
            String dse_sessionId = RequestContextUtils.getRunningParam("dse_sessionId");
            // A new serial number is generated for each download request.
            String serialNo = Sequence.gen8Sequence();
            String apsNo = data.get("ApsNo");
            String OppAcctNo = data.get("OppAcctNo");
            String Amount = data.get("Amount");
            String Balance = data.get("Balance");
            String DbCrdtFlg = data.get("DbCrdtFlg");
            // The name uses LocalDate.toString (yyyy-MM-dd), not transDateStr. A missing field is
            // written as the text "null" by string concatenation.
            String fileName = apsNo + "_" + accNo + "_" + transDate + "_" + OppAcctNo + "_" + Amount + "_" + Balance + "_" + DbCrdtFlg + ".pdf";
            // Post-increment means the first entry logs 1. Entries that are skipped still advance
            // the counter.
            logger.info(String.format("文件名%s,当前下载编号>%s", fileName, count++));
            // Skips names that would not land directly in the backup folder, such as a field that
            // contains "../" or a path separator.
            if (!isFileInFolder(bakFilePath, fileName)) {
                logger.info("文件名不合法，跳过下载：" + fileName);
                continue;
            }
            String url = "http://" + ip + ":" + port + "/CM/APINewReceiptPdfDownLoadServlet?dse_sessionId=" +
                    dse_sessionId +
                    "&serialNo=" + serialNo +
                    "&ApsNo=" + apsNo;
            // A failed download is logged and the receipt is skipped, so the result lists only
            // receipts whose files were downloaded.
            try {
                DownloadUtils.download(url, fileName, bakFilePath);
                logger.info("下载成功");
            } catch (Exception e) {
                logger.info("下载异常，错误原因" + e.getMessage());
                continue;
            }
            DownloadListDetail detail = new DownloadListDetail();
            // Both the link and the name are the bare file name without the folder.
            detail.setFileLink(fileName);
            detail.setFileName(fileName);
            result.add(detail);
        }
        //3:返回下载明细列表
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Resolves the name against the absolute, normalized folder and accepts it only if the folder
     * is the direct parent. For example, "a.pdf" under /bak resolves to /bak/a.pdf and is
     * accepted. "../a.pdf" resolves to /a.pdf and is rejected, and so is "sub/a.pdf". A null
     * folder is treated as the working directory.
     */
    private static boolean isFileInFolder(String folder, String fileName) {
        try {
            Path base = Paths.get(folder == null ? "" : folder).toAbsolutePath().normalize();
            Path target = base.resolve(fileName).normalize();
            return base.equals(target.getParent());
        } catch (InvalidPathException e) {
            // Names the platform cannot parse, such as one holding a NUL character, count as
            // outside the folder.
            return false;
        }
    }

    /**
     * Builds the list request with only the account and the transaction date set.
     */
    public BankReceiptRequest buildReq(String accNo, LocalDate localDate) {
        return BankReceiptRequest.builder()
                .accNo(accNo)
                .transDate(localDate)
                .build();
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Business code for the combined list-and-download step; it differs from the download
        // handler's code.
        return "BOSH_BankReceiptFetchListAndDownloadTheList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-bosh-dc", new Object[0]);
    }
}
