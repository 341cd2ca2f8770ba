/*
 * Lists the receipt files the bank holds for one download task's account and transaction date by
 * paging through the DLEDDRSQ query. doBiz loads the task and builds one XML request per page with
 * getRequestXml. It sends each request through BankReceiptInfoRequestImpl and turns the rows into
 * CiticbFileInfo items with parseFileInfo, then into DownloadListDetail rows, reusing details
 * already stored under the same file name. countRows and parseNext parse the same response again
 * to move the start position and to decide whether another page is needed. An empty final list
 * raises a ReceiptException.
 */
package kd.ebg.receipt.banks.citicb.dc.service.receipt;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.api.BankReceiptInfoRequestImpl;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.util.CiticbFileInfo;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.util.ReceiptDetailUtil;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.jdom.Document;
import org.jdom.Element;

/**
 * @description 中信银行， 回单文件列表获取接口
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Both service fields are filled by init at the start of each doBiz call and stay null until
     * then.
     */
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;
    /**
     * 交易码设置
     */
    private static final String TRANSCODE = "DLEDDRSQ";
    /**
     * 成功码
     */
    private static final String SUCCESS = "AAAAAAA";

    /**
     * Rows asked for per page, sent as pageSize in every request; paging itself follows the row
     * count and totalCount the bank returns.
     */
    private int pageSize = 9;

    /**
     * Looks both services up from the Spring context; the request argument is not read.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);

    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null)
            return false;
        Integer status = request.getTaskStatus();
        if (status == null)
            return false;
        if (status != TaskStatus.PROCESSING.getId())
            return false;
        return true;
    }
    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
        init(bankReceiptHandleRequest);
        long taskId = bankReceiptHandleRequest.getTaskId();
        // The task supplies the account number and transaction date used in every page request and
        // in every file name.
        DownloadListTask task = downloadTaskService.findById(taskId);
        List<DownloadListDetail> result = new ArrayList<DownloadListDetail>(16);
        String accNo = task.getAccNo();
        String bankLogin = EBContext.getContext().getBankLoginID();
        // startNo is the bank's 1-based row position for the next page; count totals the rows
        // received so far and is compared with totalCount.
        int startNo = 1;
        boolean hasNext = false;

        int count = 0;
        BankLoginProperties loginProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, bankLogin);
        String host = loginProperties.getIp();
        int port = loginProperties.getPort();
        // Used only in the log lines; the request itself is sent by BankReceiptInfoRequestImpl.
        String requestURL = "http://" + host + ":" + port;

        // Details already saved for this task are indexed by their stored file names, so a rerun
        // reuses those rows instead of creating new ones.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        Map<String, DownloadListDetail> existList = Maps.newHashMapWithExpectedSize(16);
        for (DownloadListDetail detail : downloadListDetails) {
            // A later detail with the same file name replaces an earlier one in this map.
            existList.put(detail.getFileName(), detail);
        }
        // Shared by all pages, so duplicate file names are numbered across the whole task.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        do {
            String request = getRequestXml(accNo, task.getTransDate(), startNo, bankLogin);

            logger.info("中信银行-回单信息请求：\n" + requestURL + request);
            BankReceiptRequest receiptRequest = BankReceiptRequest.builder().requestStr(request).build();
            IBankReceipt iBankReceipt = new BankReceiptInfoRequestImpl();
            String response = (String) iBankReceipt.doBiz(receiptRequest).getData();
            logger.info("中信银行-回单信息响应：\n" + requestURL + response);
            List<CiticbFileInfo> fileInfos = parseFileInfo(response, accNo, task.getTransDate());
            for (CiticbFileInfo info : fileInfos) {
                // Advances the start position once per row kept by parseFileInfo; rows it dropped
                // are added after this loop.
                startNo++;
                StringBuilder builder = new StringBuilder();
                // Names take the form account-yyyyMMdd-receiptNo-flag.pdf, e.g. account A, receipt
                // R and flag C give A-yyyyMMdd-R-C.pdf.
                builder
                        .append(task.getAccNo())
                        .append("-")
                        .append(task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE))
                        .append("-")
                        .append(info.getReceiptNo())
                        .append("-")
                        .append(info.getCreditDebitFlag())
                        .append(".")
                        .append("pdf");
                String fileName = builder.toString();
                // The first occurrence keeps the plain name and stores 0, the second gets -1, the
                // third -2, e.g. A-yyyyMMdd-R-C.pdf, A-yyyyMMdd-R-C-1.pdf, A-yyyyMMdd-R-C-2.pdf;
                // countMap stays keyed by the plain name.
                if (countMap.containsKey(fileName)) {
                    Integer recount = countMap.get(fileName);
                    recount = recount + 1;
                    StringBuilder newFileBuilder = new StringBuilder();
                    newFileBuilder
                            .append(task.getAccNo())
                            .append("-")
                            .append(task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE))
                            .append("-")
                            .append(info.getReceiptNo())
                            .append("-")
                            .append(info.getCreditDebitFlag())
                            .append("-").append(recount).append(".").append("pdf");
                    countMap.put(fileName, recount);
                    fileName = newFileBuilder.toString();
                } else {
                    countMap.put(fileName, 0);
                }
                // The match key is the file name, including any duplicate suffix, so each row maps
                // to its own existing detail.
                if (!existList.containsKey(fileName)) {
                    DownloadListDetail detail = new DownloadListDetail();
                    // The link combines the account, the row's billType (kept as the info's file
                    // name) and the receipt number through ReceiptDetailUtil.
                    detail.setFileLink(ReceiptDetailUtil.getMixReceiptInfo(task.getAccNo(), info.getFileName(), info.getReceiptNo()));
                    detail.setFileName(fileName);
                    detail.setTransDate(task.getTransDate());
                    result.add(detail);
                } else {
                    result.add(existList.get(fileName));
                }
            }
            // Counts every row, kept or not, so startNo ends the page advanced by the full row
            // count: startNo 1 with 9 rows, 8 kept, reaches 9 in the loop and this step adds 1,
            // giving 10 for the next page.
            int rowCount = countRows(response);
            startNo += rowCount - fileInfos.size();
            count += rowCount;
            // Continues while rows received are fewer than the bank's totalCount, e.g. count 9
            // with totalCount 20 asks for another page, and count 20 stops.
            hasNext = parseNext(response, count);
        } while (hasNext);

        // Checked only after all pages, so a task with no rows at all ends as an error rather than
        // an empty success.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-citicb-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Builds the request for one day and one page. qryType is 1 when the transaction date equals
     * the current local date and 2 otherwise, and startDate and endDate both hold transDate.
     * billType 0 and the amount range 0.01 to 9999999999999.99 are fixed, and userName comes from
     * CITICBDCCommConfig for this bank login.
     */
    private String getRequestXml(String accNo, LocalDate transDate, int startNo, String bankLogin) {
        CITICBDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(CITICBDCCommConfig.class, bankLogin);
        String userId = config.getReceipFitchList_userId();
        Element root = JDomExtUtils.createRoot("stream");

        JDomUtils.addChild(root, "action", TRANSCODE);
        JDomUtils.addChild(root, "userName", userId);
        String now = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String tDate = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(root, "qryType", now.equals(tDate) ? "1" : "2");
        JDomUtils.addChild(root, "accNo", accNo);
        JDomUtils.addChild(root, "billType", "0");
        JDomUtils.addChild(root, "minAmt", "0.01");
        JDomUtils.addChild(root, "maxAmt", "9999999999999.99");
        JDomUtils.addChild(root, "startDate", transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(root, "endDate", transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(root, "pageSize", String.valueOf(pageSize));
        JDomUtils.addChild(root, "startNo", String.valueOf(startNo));

        return JDomExtUtils.doc2StrGBK(new Document(root));
    }

    /**
     * Maps the list rows of a success response to CiticbFileInfo and drops rows with an empty
     * brseqNo; any other status throws ReceiptException carrying status and statusText. The flag
     * is C when the queried account is the payee, D when it is the payer, and left unset
     * otherwise. For a transaction date of today it is replaced by the row's cdfg value.
     */
    private List<CiticbFileInfo> parseFileInfo(String bankRsp, String accNo, LocalDate transDate) {
        List<CiticbFileInfo> result = new ArrayList<CiticbFileInfo>(16);
        Element root = JDomExtUtils.str2DocGBK(bankRsp).getRootElement();
        String status = JDomExtUtils.getChildText(root, "status");
        String statusText = JDomExtUtils.getChildText(root, "statusText");
        if (SUCCESS.equalsIgnoreCase(status)) {
            Element list = JDomExtUtils.getChildElement(root, "list");
            List<Element> elements = list.getChildren("row");
            for (Element e : elements) {
                String bresqNo = JDomExtUtils.getChildText(e, "brseqNo");
                String billType = JDomExtUtils.getChildText(e, "billType");
                String payerAccNo = JDomExtUtils.getChildText(e, "payerAccNo");
                String payeeAccNo = JDomExtUtils.getChildText(e, "payeeAccNo");
                boolean isTodayReceipt = transDate.isEqual(LocalDate.now());
                if (!EBGStringUtils.isEmpty(bresqNo)) {
                    CiticbFileInfo info = new CiticbFileInfo();
                    info.setReceiptNo(bresqNo);
                    info.setFileName(billType);
                    if (accNo.equals(payeeAccNo)) {
                        info.setCreditDebitFlag("C");
                    } else if (accNo.equals(payerAccNo)) {
                        info.setCreditDebitFlag("D");
                    }
                    if(isTodayReceipt){
                        String cdFg = JDomExtUtils.getChildText(e, "cdfg");
                        info.setCreditDebitFlag(cdFg);
                    }
                    result.add(info);
                }
            }
        } else {
            throw new ReceiptException(String.format(ResManager
                    .loadKDString("调用DLEDDRSQ接口获取到银行返回的错误报文，银行返回码[%1$s]：%2$s", "BankReceiptFetchListImpl_3", "ebg-receipt-banks-citicb-dc", new Object[0]), status, statusText));
        }
        return result;
    }

    /**
     * Parses the response again and counts all row elements under list, including those
     * parseFileInfo dropped.
     */
    private int countRows(String bankRsp) {
        Element list = JDomExtUtils.getChildElement(JDomExtUtils.str2DocGBK(bankRsp).getRootElement(), "list");
        return list.getChildren("row").size();
    }

    /**
     * True only for a success status with count below totalCount; Integer.parseInt throws
     * NumberFormatException if totalCount is absent or not a number.
     */
    private boolean parseNext(String bankRsp, int count) {
        boolean flag = false;
        Element root = JDomExtUtils.str2DocGBK(bankRsp).getRootElement();
        String status = JDomExtUtils.getChildText(root, "status");
        if (SUCCESS.equalsIgnoreCase(status)) {
            String totalCountStr = JDomExtUtils.getChildText(root, "totalCount");
            int totalCount = Integer.parseInt(totalCountStr);
            flag = count < totalCount;
        }
        return flag;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CITICB_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取中信银行直连版回单文件列表", "BankReceiptFetchListImpl_2", "ebg-receipt-banks-citicb-dc", new Object[0]);
    }

}
