/*
 * Builds the list of receipt files for one account and transaction date using two bank calls.
 * doBiz first gets a batch number from CosmicCache under the key "accNo:formatted date". Only when
 * that value is empty, or in a test environment, does it submit a new batch request and cache the
 * result. sendAsynReceiptReq then pages through the bank's file-name replies and returns
 * "fileId@@@@@fileName" strings, and doBiz splits each one into a DownloadListDetail. Any failure,
 * and an empty list, ends in a ReceiptException.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cib.dc.services.receipt.api.GetBankReceiptNameApiImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.api.SubmitBankReceiptBatchNoApiImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 获取回单文件列表
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Looked up from the Spring context by init, which doBiz calls before anything else; it stays
     * null until then.
     */
    public DownloadListDetailService downloadListDetailService;

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    /**
     * Accepts a request only when it is non-null and its task status equals TaskStatus.PROCESSING.
     * The request context must also ask for file-format receipts, or FileCommonUtils must report a
     * test environment. A null status is rejected rather than unboxed.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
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
        if (!RequestContextUtils.receiptFormatIsFile() && !FileCommonUtils.isTestEnv()) {
            return false;
        }
        return true;
    }

    /**
     * Returns a success response with one DownloadListDetail per file the bank reported, in page
     * order, with the file id stored as the file link.
     */
    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = request.getBankLoginId();
        String customId = EBContext.getContext().getCustomID();
        logger.info("兴业银行-获取回单文件列表-租户号-{}-调度账号:{} bankLoginId:{}", customId, accNo, bankLoginId);
        List<DownloadListDetail> result = new ArrayList<>(16);
        String batchNo;
        try {
            logger.info("调度账号:{} 调度日期：{}", accNo, LocalDateUtil.formatDate(transDate));
            // The key ties a batch to an account and a day, so repeated runs for the same pair
            // reuse one bank batch number while the cache entry lives.
            String key = accNo + ":" + LocalDateUtil.formatDate(transDate);
            batchNo = CosmicCache.get(key);
            // A test environment resubmits every time and ignores any cached batch number.
            if (EBGStringUtils.isEmpty(batchNo) || FileCommonUtils.isTestEnv()) {
                BankReceiptRequest receiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).build();
                IBankReceipt iBankReceipt = new SubmitBankReceiptBatchNoApiImpl();
                try {
                    BankReceiptResponseEB receiptResponseEB = iBankReceipt.doBiz(receiptRequest);
                    batchNo = (String) receiptResponseEB.getData();
                    // putIfAbsent leaves an existing entry untouched, which can happen in a test
                    // environment; this call still uses its own batchNo below. The expiry argument
                    // is 60*60*3 = 10800.
                    CosmicCache.putIfAbsentWithExpire(key, batchNo, 60 * 60 * 3);
                } catch (Exception e) {
                    logger.error("兴业银行提交回单批次号异常：", e.getMessage());
                    String message = e.getMessage();
                    String mark = PropertiesConstantsUtils.getValue("IS_EXIST_BATCH_NO");
                    // The cached key is dropped unless the error message contains the configured
                    // IS_EXIST_BATCH_NO marker, so an ordinary failure forces a fresh submission
                    // next time. A null message counts as an ordinary failure.
                    if (message == null || !message.contains(mark)) {
                        CosmicCache.remove(key);
                    }
                    // Rethrown so the outer catch wraps it again with the localized list-fetch
                    // error text.
                    throw new ReceiptException(e);
                }
            }
            // Paging always starts at page 1; the recursive call collects the later pages.
            List<String> fileInfos = sendAsynReceiptReq(batchNo, 1, accNo, transDate);
            for (String fileInfo : fileInfos) {
                // Splits on the same separator sendAsynReceiptReq used to join the values, e.g.
                // "F01@@@@@r1.pdf" gives file id "F01" and name "r1.pdf".
                String[] s = fileInfo.split("@@@@@");
                DownloadListDetail detail = new DownloadListDetail();
                String fileId = s[0];
                String fileName = s[1];
                detail.setFileLink(fileId);
                detail.setFileName(fileName);
                result.add(detail);
            }
        } catch (Exception e) {
            logger.error("获取回单下载列表发生异常.", e.getMessage());
            String msg = String.format(ResManager.loadKDString("获取回单下载列表发生异常：%s",
                "BankReceiptFetchListImpl_7", "ebg-receipt-banks-cib-dc", new Object[0]), e.getMessage());
            // Every failure above, including the bank-processing case, reaches the caller as a
            // ReceiptException whose text carries the original message.
            throw new ReceiptException(msg, e);
        }
        // A successful bank reply with no CONTENT entries still fails the task here instead of
        // returning an empty list.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空",
                "BankReceiptFetchListImpl_2", "ebg-receipt-banks-cib-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Requests one page of file names for the batch, sent as cltRefNo, and recurses while RSBODY's
     * MORE attribute is "Y". Later pages are appended after the current page's entries, e.g. pages
     * 1 and 2 yield page 1's files followed by page 2's.
     */
    private List<String> sendAsynReceiptReq(String batchNo, int page, String accNo, LocalDate transDate) {
        List<String> result = new ArrayList<>(16);
        IBankReceipt getBankReceiptNameApi = new GetBankReceiptNameApiImpl();
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
        paramMap.put("cltRefNo", batchNo);
        paramMap.put("page", page);
        BankReceiptRequest receiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).paramsMap(paramMap).build();
        BankReceiptResponseEB receiptResponseEB = getBankReceiptNameApi.doBiz(receiptRequest);
        String response = (String) receiptResponseEB.getData();
        Element fox = parseRoot(response);
        Element sec = JDomExtUtils.getChildElement(fox, "SECURITIES_MSGSRSV1");
        Element asy = JDomExtUtils.getChildElement(sec, "ASYNRECEIPTINFOTRNRS");
        Element sta = JDomExtUtils.getChildElement(asy, "STATUS");
        String code = JDomExtUtils.getChildElement(sta, "CODE").getTextTrim();
        // CODE "0" means the reply carries file entries; any other code is turned into an
        // exception below.
        if ("0".equals(code)) {
            Element rsb = JDomExtUtils.getChildElement(asy, "RSBODY");
            List<Element> contents = rsb.getChildren("CONTENT");
            for (Element content : contents) {
                Element fileName = JDomExtUtils.getChildElement(content, "FILE_NAME");
                Element fileId = JDomExtUtils.getChildElement(content, "FILE_ID");
                String fileInfo = fileId.getTextTrim() + "@@@@@" + fileName.getTextTrim();
                result.add(fileInfo);
            }
            // Any MORE value other than "Y" ends paging.
            String more = rsb.getAttribute("MORE").getValue();
            if ("Y".equals(more)) {
                result.addAll(sendAsynReceiptReq(batchNo, page + 1, accNo, transDate));
            }
            return result;
        } else {
            Element mes = JDomExtUtils.getChildElement(sta, "MESSAGE");
            // A MESSAGE that starts with the configured CIB_DC_THIS_TASK_PROCESS text is reported
            // as "bank processing". Other bank errors report both the code and the message.
            if (mes.getText().startsWith(PropertiesConstantsUtils.getValue("CIB_DC_THIS_TASK_PROCESS"))) {
                throw new ReceiptException(ResManager.loadKDString("银行处理中",
                    "BankReceiptFetchListImpl_4", "ebg-receipt-banks-cib-dc", new Object[0]));
            }
            throw new ReceiptException(String.format(ResManager.loadKDString("调用ASYNRECEIPTINFOTRNRQ接口获取到银行错误报文，银行返回码[%1$s]:%2$s",
                "BankReceiptFetchListImpl_8", "ebg-receipt-banks-cib-dc", new Object[0]), code, mes.getText()));
        }
    }

    /**
     * Decodes the reply as GBK and returns its root element, under which SECURITIES_MSGSRSV1 is
     * expected.
     */
    private Element parseRoot(String response) {
        Document doc = JDomUtils.string2Document(response, "GBK");
        Element fox = doc.getRootElement();
        return fox;
    }

    /**
     * 开发人员
     */
    public String getDeveloper() {
        return null;
    }

    /**
     * 获取该实现类对应的业务点编号
     */
    public String getBizCode() {
        return "CIB_DC_RECEIPT_FETCH";
    }

    /**
     * 获取描述
     */
    public String getBizDesc() {
        return ResManager.loadKDString("获取兴业银行回单文件列表", "BankReceiptFetchListImpl_6", "ebg-receipt-banks-cib-dc", new Object[0]);
    }

    public boolean isBreak() {
        return true;
    }

}
