/*
 * Fetches one account's receipt list for one day and downloads each receipt file in the same pass.
 * match accepts only tasks in PROCESSING state, and doBiz then reads the configured warrantType
 * string. For each receipt category that string enables, doBiz queries lists through
 * FetchBankReceiptImpl for a fixed set of sign and business codes. Each listed entry is downloaded
 * with DownLoadBankReceiptImpl, passed through TransformRemoteFileImpl and written under the
 * account's backup folder. The five category blocks repeat the same per-entry steps and differ
 * only in the category code and the combinations they query.
 */
package kd.ebg.receipt.banks.zjrc.dc.service;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zjrc.dc.service.api.FileCommonUtils;
import kd.ebg.receipt.banks.zjrc.dc.service.api.ZJRCDCCommConfig;
import kd.ebg.receipt.banks.zjrc.dc.service.api.receipt.DownLoadBankReceiptImpl;
import kd.ebg.receipt.banks.zjrc.dc.service.api.receipt.FetchBankReceiptImpl;
import kd.ebg.receipt.banks.zjrc.dc.service.api.receipt.TransformRemoteFileImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

/**
 * 描述: 获取回单列表
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    /**
     * Static logger shared by every instance of this handler.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Separator placed between the parts of each generated receipt file name.
     */
    private static final String RECEIPTSEPERATOR = "_";

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // The handler is chosen only for a non-null request whose non-null task status equals the
        // PROCESSING id; a null request, a null status or any other status returns false.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status.intValue() != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    // 这里就是二合一
    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // Runs up to five category blocks in a fixed order (01, 03, 04, 05, 06) and appends every
        // saved file to one shared result list. Categories run one after another, so later blocks
        // run only after earlier ones have downloaded and written all their files.
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // Collects details from all categories; the capacity of 16 only presizes the list and does
        // not limit the count.
        List<DownloadListDetail> result = new ArrayList<>(16);
        // The login id from the current context selects which ZJRCDCCommConfig is built below.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        // Eight-digit yyyyMMdd form of the transaction date, used at both the start and the end of
        // each file name.
        String dateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        logger.info("获取电子回单请求信息：\n" +
                " accNo = " + accNo + " and transDate = " + transDate + "\n");
        ZJRCDCCommConfig config = EBConfigBuilder.getInstance()
                .buildConfig(ZJRCDCCommConfig.class, bankLoginId);
        // The configured warrantType is tested with contains against one property value per
        // category, so a single string can enable several blocks at once.
        String warrantType = config.getWarrantType();
        FetchBankReceiptImpl fetchR = new FetchBankReceiptImpl();
        DownLoadBankReceiptImpl downR = new DownLoadBankReceiptImpl();
        String bankVersionId = request.getBankVersionId();
        // Backup directory keyed by bank version, account and formatted date; every receipt file
        // written by this call goes here.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        // 调用 FetchBankReceiptImpl 按 回单类型/回单标志/业务类型 逐一获取回单列表信息
        if (warrantType.contains(PropertiesConstantsUtils.getValue("SETT_RECEIPT"))) {
            // Holds the list entries from all queries of this category before any download starts.
            List<Map<String, Object>> total = new ArrayList<>(16);
            // Category 01 is queried with sign "1" and then "2", each with business codes "01" to
            // "07", for 14 list calls in total.
            BankReceiptRequest req = buildReq(accNo, transDate, "01", "1", "01");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "1", "02");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "1", "03");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "1", "04");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "1", "05");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "1", "06");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "1", "07");
            total.addAll(fetchR.process(req));

            req = buildReq(accNo, transDate, "01", "2", "01");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "2", "02");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "2", "03");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "2", "04");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "2", "05");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "2", "06");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "01", "2", "07");
            total.addAll(fetchR.process(req));
            // Logs how many entries category 01 returned across all 14 queries.
            logger.info("01回单类型的获取的数量" + total.size());
            for (Map<String, Object> m : total) {
                // The list entry map itself becomes the download parameters, so the category code
                // is written into it. Fields the list returned, such as tellerSeqNo and
                // subTranFlow, go along with it unchanged.
                m.put("warrantType", "01");
                BankReceiptRequest req2 = buildReq(accNo, transDate, m);
                BankReceiptResponseEB downResp = downR.doBiz(req2);
                // Whatever string the download step returns is handed on unchanged as fileContent
                // to the transform step.
                String htmlContent = (String) downResp.getData();
                // 文件名规则：交易日期_账号_tellerSeqNo_subTranFlow_交易日期.pdf
                String tellerSeqNo = (String)m.get("tellerSeqNo");
                String subTranFlow = (String)m.get("subTranFlow");
                // For dateStr D, accNo "123", tellerSeqNo "A1" and subTranFlow "7", the name is
                // "D_123_A1_7_D.pdf". The category code is not part of the name. A null field is
                // concatenated as the text "null".
                String fileName = dateStr + RECEIPTSEPERATOR + accNo + RECEIPTSEPERATOR + tellerSeqNo + RECEIPTSEPERATOR + subTranFlow + RECEIPTSEPERATOR + dateStr + ".pdf";
                // The transform request carries only the file name and the downloaded content, and
                // it reuses the account and date.
                Map<String, Object> m1 = new HashMap<>(2);
                m1.put("fileName", fileName);
                m1.put("fileContent", htmlContent);
                BankReceiptRequest req1 = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).paramsMap(m1).build();
                // A new transformer is created for each entry rather than once per call.
                TransformRemoteFileImpl trf = new TransformRemoteFileImpl();
                BankReceiptResponseEB resp = trf.doBiz(req1);
                DownloadListDetail detail = new DownloadListDetail();
                String data = (String)resp.getData();
                // The transformer's string result is written as a file at the backup path joined
                // with the file name.
                FileCommonUtils.base64ToFile(data, bakFilePath + File.separator + fileName);
                detail.setFileName(fileName);
                // The link is set to the bare file name, the same value as fileName, not the full
                // backup path.
                detail.setFileLink(fileName);
                result.add(detail);
            }
        }
        // Category 03 makes four list calls: signs "1" and "2", each with business codes "01" and
        // "02".
        if (warrantType.contains(PropertiesConstantsUtils.getValue("ONE_RECEIPT"))) {
            List<Map<String, Object>> total = new ArrayList<>(16);
            BankReceiptRequest req = buildReq(accNo, transDate, "03", "1", "01");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "03", "1", "02");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "03", "2", "01");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "03", "2", "02");
            total.addAll(fetchR.process(req));
            logger.info("03回单类型的获取的数量" + total.size());
            for (Map<String, Object> m : total) {
                // The category code written here is "03", so download requests from this block
                // carry it.
                m.put("warrantType", "03");
                BankReceiptRequest req2 = buildReq(accNo, transDate, m);
                BankReceiptResponseEB downResp = downR.doBiz(req2);
                String htmlContent = (String) downResp.getData();
                // 文件名规则：交易日期_账号_tellerSeqNo_subTranFlow_交易日期.pdf
                String tellerSeqNo = (String)m.get("tellerSeqNo");
                String subTranFlow = (String)m.get("subTranFlow");
                String fileName = dateStr + RECEIPTSEPERATOR + accNo + RECEIPTSEPERATOR + tellerSeqNo + RECEIPTSEPERATOR + subTranFlow + RECEIPTSEPERATOR + dateStr + ".pdf";
                Map<String, Object> m1 = new HashMap<>(2);
                m1.put("fileName", fileName);
                m1.put("fileContent", htmlContent);
                BankReceiptRequest req1 = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).paramsMap(m1).build();
                TransformRemoteFileImpl trf = new TransformRemoteFileImpl();
                BankReceiptResponseEB resp = trf.doBiz(req1);
                DownloadListDetail detail = new DownloadListDetail();
                String data = (String)resp.getData();
                FileCommonUtils.base64ToFile(data, bakFilePath + File.separator + fileName);
                detail.setFileName(fileName);
                detail.setFileLink(fileName);
                result.add(detail);
            }
        }
        // Category 04 makes two list calls, sign "1" and sign "2", both with business code "01".
        if (warrantType.contains(PropertiesConstantsUtils.getValue("CENTER_RECEIPT"))) {
            List<Map<String, Object>> total = new ArrayList<>(8);
            BankReceiptRequest req = buildReq(accNo, transDate, "04", "1", "01");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "04", "2", "01");
            total.addAll(fetchR.process(req));
            logger.info("04回单类型的获取的数量" + total.size());
            for (Map<String, Object> m : total) {
                // Entries from this block are downloaded with category code "04".
                m.put("warrantType", "04");
                BankReceiptRequest req2 = buildReq(accNo, transDate, m);
                BankReceiptResponseEB downResp = downR.doBiz(req2);
                String htmlContent = (String) downResp.getData();
                // 文件名规则：交易日期_账号_tellerSeqNo_subTranFlow_交易日期.pdf
                String tellerSeqNo = (String)m.get("tellerSeqNo");
                String subTranFlow = (String)m.get("subTranFlow");
                String fileName = dateStr + RECEIPTSEPERATOR + accNo + RECEIPTSEPERATOR + tellerSeqNo + RECEIPTSEPERATOR + subTranFlow + RECEIPTSEPERATOR + dateStr + ".pdf";
                Map<String, Object> m1 = new HashMap<>(2);
                m1.put("fileName", fileName);
                m1.put("fileContent", htmlContent);
                BankReceiptRequest req1 = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).paramsMap(m1).build();
                TransformRemoteFileImpl trf = new TransformRemoteFileImpl();
                BankReceiptResponseEB resp = trf.doBiz(req1);
                DownloadListDetail detail = new DownloadListDetail();
                String data = (String)resp.getData();
                FileCommonUtils.base64ToFile(data, bakFilePath + File.separator + fileName);
                detail.setFileName(fileName);
                detail.setFileLink(fileName);
                result.add(detail);
            }
        }
        // Category 05 uses the same two combinations as category 04, only under code "05".
        if (warrantType.contains(PropertiesConstantsUtils.getValue("AMONG_RECEIPT"))) {
            List<Map<String, Object>> total = new ArrayList<>(8);
            BankReceiptRequest req = buildReq(accNo, transDate, "05", "1", "01");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "05", "2", "01");
            total.addAll(fetchR.process(req));
            logger.info("05回单类型的获取的数量" + total.size());
            for (Map<String, Object> m : total) {
                // Entries from this block are downloaded with category code "05".
                m.put("warrantType", "05");
                BankReceiptRequest req2 = buildReq(accNo, transDate, m);
                BankReceiptResponseEB downResp = downR.doBiz(req2);
                String htmlContent = (String) downResp.getData();
                // 文件名规则：交易日期_账号_tellerSeqNo_subTranFlow_交易日期.pdf
                String tellerSeqNo = (String)m.get("tellerSeqNo");
                String subTranFlow = (String)m.get("subTranFlow");
                String fileName = dateStr + RECEIPTSEPERATOR + accNo + RECEIPTSEPERATOR + tellerSeqNo + RECEIPTSEPERATOR + subTranFlow + RECEIPTSEPERATOR + dateStr + ".pdf";
                Map<String, Object> m1 = new HashMap<>(2);
                m1.put("fileName", fileName);
                m1.put("fileContent", htmlContent);
                BankReceiptRequest req1 = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).paramsMap(m1).build();
                TransformRemoteFileImpl trf = new TransformRemoteFileImpl();
                BankReceiptResponseEB resp = trf.doBiz(req1);
                DownloadListDetail detail = new DownloadListDetail();
                String data = (String)resp.getData();
                FileCommonUtils.base64ToFile(data, bakFilePath + File.separator + fileName);
                detail.setFileName(fileName);
                detail.setFileLink(fileName);
                result.add(detail);
            }
        }
        // Category 06 makes six list calls: signs "1" and "2", each with business codes "01" to
        // "03".
        if (warrantType.contains(PropertiesConstantsUtils.getValue("OTHER_RECEIPT"))) {
            List<Map<String, Object>> total = new ArrayList<>(16);
            BankReceiptRequest req = buildReq(accNo, transDate, "06", "1", "01");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "06", "1", "02");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "06", "1", "03");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "06", "2", "01");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "06", "2", "02");
            total.addAll(fetchR.process(req));
            req = buildReq(accNo, transDate, "06", "2", "03");
            total.addAll(fetchR.process(req));
            logger.info("06回单类型的获取的数量" + total.size());
            for (Map<String, Object> m : total) {
                // Entries from this block are downloaded with category code "06".
                m.put("warrantType", "06");
                BankReceiptRequest req2 = buildReq(accNo, transDate, m);
                BankReceiptResponseEB downResp = downR.doBiz(req2);
                String htmlContent = (String) downResp.getData();
                // 文件名规则：交易日期_账号_tellerSeqNo_subTranFlow_交易日期.pdf
                String tellerSeqNo = (String)m.get("tellerSeqNo");
                String subTranFlow = (String)m.get("subTranFlow");
                String fileName = dateStr + RECEIPTSEPERATOR + accNo + RECEIPTSEPERATOR + tellerSeqNo + RECEIPTSEPERATOR + subTranFlow + RECEIPTSEPERATOR + dateStr + ".pdf";
                Map<String, Object> m1 = new HashMap<>(2);
                m1.put("fileName", fileName);
                m1.put("fileContent", htmlContent);
                BankReceiptRequest req1 = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).paramsMap(m1).build();
                TransformRemoteFileImpl trf = new TransformRemoteFileImpl();
                BankReceiptResponseEB resp = trf.doBiz(req1);
                DownloadListDetail detail = new DownloadListDetail();
                String data = (String)resp.getData();
                FileCommonUtils.base64ToFile(data, bakFilePath + File.separator + fileName);
                detail.setFileName(fileName);
                detail.setFileLink(fileName);
                result.add(detail);
            }
        }
        // Total across all enabled categories, which equals the number of files written in this
        // call.
        logger.info("浙江农信返回的回单数量条数：{}",result.size());

        // Success is returned with whatever was collected. If no category matched the config, or
        // no query returned entries, the result is an empty list.
        return BankReceiptHandleResponseEB.success(result);
    }


    /**
     * Builds a list query request. tellerSeqNo, subTranFlow and date are set to empty strings
     * because a list query identifies no single receipt. The three codes select the category, sign
     * and business type.
     */
    public BankReceiptRequest buildReq(String accNo, LocalDate localDate, String warrantType, String warrantSign, String businessType) {
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("warrantType",warrantType);
        paramMap.put("warrantSign",warrantSign);
        paramMap.put("businessType",businessType);
        paramMap.put("tellerSeqNo","");
        paramMap.put("subTranFlow","");
        paramMap.put("date","");

        return BankReceiptRequest.builder().accNo(accNo).transDate(localDate).paramsMap(paramMap).build();
    }
    /**
     * Builds a download request that uses the given map directly as its parameters; doBiz passes
     * each list entry here after adding its category code.
     */
    public BankReceiptRequest buildReq(String accNo, LocalDate localDate, Map<String, Object> paramMap) {
        return BankReceiptRequest.builder().accNo(accNo).transDate(localDate).paramsMap(paramMap).build();
    }

    /**
     * Returns an empty string.
     */
    public String getDeveloper() {
        return "";
    }

    /**
     * Constant business code returned for this handler.
     */
    public String getBizCode() {
        return "BOSH_BankReceiptFetchListAndDownloadTheList";
    }

    /**
     * Description text loaded through ResManager with resource key BankReceiptFetchListImpl_5 from
     * the ebg-receipt-banks-zjrc-dc project.
     */
    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表", "BankReceiptFetchListImpl_5", "ebg-receipt-banks-zjrc-dc");
    }
}
