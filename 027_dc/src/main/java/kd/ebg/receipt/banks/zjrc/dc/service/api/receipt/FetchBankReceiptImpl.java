/*
 * Queries transaction 100025 for the receipt summaries of one account on one day, since beginDate
 * and endDate are both the transaction date. process keeps calling doBiz until the last-page flag
 * is true. parse sets that flag and, when the bank reports more pages, copies tellerSeqNo,
 * subTranFlow and date into the request's paramsMap. The next pack then sends those values, so the
 * paramsMap and the flag are state shared between passes. Each summary row becomes a map with
 * tellerSeqNo, subTranFlow and transferTime, the keys DownLoadBankReceiptImpl.pack reads.
 */
package kd.ebg.receipt.banks.zjrc.dc.service.api.receipt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zjrc.dc.service.api.ZJRCDCCommConfig;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Element;

/**
 * 100025 浙江农信，历史电子回单信息获取(ebank)，分页返回回单摘要信息。
 */
public class FetchBankReceiptImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(FetchBankReceiptImpl.class);
    private static final String TRANCODE_100025 = "100025";

    @Override
    public List<Map<String, Object>> process(BankReceiptRequest request) {
        // Collects the rows from every page in the order the pages arrive.
        List<Map<String, Object>> ret = new ArrayList<>(8);
        // The flag is reset first so that a reused instance pages again from the start. Within
        // this class, only parse sets the flag back to true, which is what ends the loop.
        this.setLastPage(false);
        while (!this.isLastPage()) {
            BankReceiptResponseEB response = this.doBiz(request);
            if (Objects.nonNull(response)) {
                if (Objects.nonNull(response.getData())) {
                    // The cast matches parse, which returns success data as a list of row maps.
                    // The empty success() used for "no records" is skipped by the null check.
                    ret.addAll((List<Map<String, Object>>) response.getData());
                }
            }
        }
        return ret;
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        LocalDate transDate = bankReceiptRequest.getTransDate();
        // The same yyyyMMdd string is sent as both beginDate and endDate, so one request covers
        // exactly one day.
        String curDate = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String accNo = bankReceiptRequest.getAccNo();
        Map<String, Object> paramsMap = bankReceiptRequest.getParamsMap();
        Element root = getCommonHeader(TRANCODE_100025, Sequence.genSequence());

        String warrantType = (String) paramsMap.get("warrantType");
        String warrantSign = (String) paramsMap.get("warrantSign");
        String businessType = (String) paramsMap.get("businessType");
        //获取凭证编号用
        String tellerSeqNo = (String) paramsMap.get("tellerSeqNo");
        //获取凭证分页用
        String subTranFlow = (String) paramsMap.get("subTranFlow");
        String date = (String) paramsMap.get("date");

        Element reqBody = JDomUtils.addChild(root, "reqBody");
        JDomUtils.addChild(reqBody, "accountNo", accNo);
        JDomUtils.addChild(reqBody, "beginDate", curDate);
        JDomUtils.addChild(reqBody, "endDate", curDate);
        JDomUtils.addChild(reqBody, "warrantType", warrantType);
        JDomUtils.addChild(reqBody, "warrantSign", warrantSign);
        JDomUtils.addChild(reqBody, "businessType", businessType);
        JDomUtils.addChild(reqBody, "tellerSeqNo", tellerSeqNo);
        JDomUtils.addChild(reqBody, "subTranFlow", subTranFlow);
        JDomUtils.addChild(reqBody, "date", date);
        // extend is always sent empty.
        JDomUtils.addChild(reqBody, "extend", "");
        return getPostParams(root, TRANCODE_100025);
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String respStr) {
        logger.info("返回的银行响应报文是==================>>>{}", respStr);
        // The flag is set to true before any early return or exception, so a "no records" reply or
        // a failure cannot leave process looping.
        setLastPage(true);
        // The reply is always parsed as UTF-8, whatever charset was used for the request.
        Element ebank = JDomUtils.string2Root(respStr, "UTF-8");
        Element resHead = JDomUtils.getUnNullChildElement(ebank, "resHead");
        String retCode = JDomUtils.getUnNullChildTextTrim(resHead, "retCode");
        List<Map<String, Object>> result = new ArrayList<>(16);
        // "0000" is the only success code, compared without regard to case.
        if (!"0000".equalsIgnoreCase(retCode)) {
            String errMsg = JDomUtils.getUnNullChildTextTrim(resHead, "errMsg");
            // "记录未找到" counts as an empty result, not as an error.
            if (errMsg.contains(ResManager.loadKDString("记录未找到", "FetchBankReceiptImpl_0",
                    "ebg-receipt-banks-zjrc-dc", new Object[0]))) {
                logger.info("交易返回码[" + retCode + "]:" + errMsg);
                return BankReceiptResponseEB.success();
            }
            // Any other non-success code throws with both the code and errMsg, which also ends
            // process.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易失败，交易返回码[%1$s]:%2$s",
                    "FetchBankReceiptImpl_4", "ebg-receipt-banks-zjrc-dc", new Object[0]), retCode, errMsg));
        }
        Element resBody = JDomUtils.getUnNullChildElement(ebank, "resBody");
        //flag 为 0 时还有下一页，记下分页参数供下次请求使用
        Map<String, Object> paramMap = bankReceiptRequest.getParamsMap();
        String tellerSeqNo = JDomUtils.getUnNullChildText(resBody, "tellerSeqNo");
        String subTranFlow = JDomUtils.getUnNullChildText(resBody, "subTranFlow");
        String flag = JDomUtils.getUnNullChildText(resBody, "flag");
        String date = JDomUtils.getUnNullChildText(resBody, "date");
        // Only the exact text "0" means more pages follow. Any other flag, including an empty one,
        // makes this the last page.
        if ("0".equalsIgnoreCase(flag)) {
            paramMap.put("tellerSeqNo", tellerSeqNo);
            paramMap.put("subTranFlow", subTranFlow);
            paramMap.put("date", date);
            setLastPage(false);
        } else {
            setLastPage(true);
        }

        // Rows are read from yqElecWarrantList, and only child elements named "row" are taken.
        Element yqElecWarrantFlowNoList = JDomUtils.getUnNullChildElement(resBody, "yqElecWarrantList");
        List<Element> rowList = yqElecWarrantFlowNoList.getChildren("row");
        for (Element row : rowList) {
            // Each map carries the three keys that DownLoadBankReceiptImpl.pack later reads from
            // its paramsMap.
            Map<String, Object> info = new HashMap<>(4);
            info.put("tellerSeqNo", JDomUtils.getUnNullChildTextTrim(row, "tellerSeqNo"));
            info.put("subTranFlow", JDomUtils.getUnNullChildTextTrim(row, "subTranFlow"));
            info.put("transferTime", JDomUtils.getUnNullChildTextTrim(row, "transferTime"));
            result.add(info);
        }

        return BankReceiptResponseEB.success(result);
    }


    @Override
    public String getDeveloper() {
        return "cqc";
    }

    @Override
    public String getBizCode() {
        return "0095";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件文件流",
                "FetchBankReceiptImpl_2", "ebg-receipt-banks-zjrc-dc", new Object[0]);
    }

    /**
     * Builds the same header as DownLoadBankReceiptImpl.getCommonHeader: custNo and userId from
     * the login's config, plus serialNo, reqDate and reqTime.
     */
    public static Element getCommonHeader(String code, String seqNo) {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        ZJRCDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(ZJRCDCCommConfig.class, bankLoginId);

        Element root = JDomUtils.createRoot("ebank");
        Element reqHead = JDomUtils.addChild(root, "reqHead");
        JDomUtils.addChild(reqHead, "custNo", config.getCorpNo());
        JDomUtils.addChild(reqHead, "userId", config.getOpNo());
        JDomUtils.addChild(reqHead, "tranCode", code);
        JDomUtils.addChild(reqHead, "serialNo", seqNo);
        Date now = new Date();
        JDomUtils.addChild(reqHead, "reqDate", DateUtil.formatDate(now, "yyyyMMdd"));
        JDomUtils.addChild(reqHead, "reqTime", new SimpleDateFormat("HHmmssSSS").format(now));
        return root;
    }

    /**
     * Differs from DownLoadBankReceiptImpl.getPostParams only in the url path, which here comes
     * from the BANK_REQUST_URI config.
     */
    public static String getPostParams(Element root, String transCode) {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        ZJRCDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(ZJRCDCCommConfig.class, bankLoginId);
        // With path "x" this gives "tranCode=100025&url=<protocol>://<ip>:<port>/x&transData=". A
        // leading "/" in the config value would make the path start with "//".
        String params = "tranCode=" + transCode + "&url=" + config.getSignProtocol() + "://" + config.getSING_SERVER_IP() + ":" + config.getSIGN_PORT() + "/" + config.getBANK_REQUST_URI() + "&transData=";
        String charset = RequestContextUtils.getCharset();
        String content;
        try {
            String requestStr = JDomUtils.root2StringNoIndentLineNoSeparator(root, charset);
            logger.info("交易码：{}-请求参数明文：{}", transCode, requestStr);
            content = URLEncoder.encode(requestStr, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset is reported with its name; other serialization errors are wrapped
            // unchanged.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("%s字符集不支持",
                    "FetchBankReceiptImpl_5", "ebg-receipt-banks-zjrc-dc", new Object[0]), charset), e);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return params + content;
    }
}
