/*
 * Builds the form-encoded POST body for transaction 100024, which asks for one receipt page. The
 * receipt is identified by tellerSeqNo, subTranFlow and transferTime, the same keys
 * FetchBankReceiptImpl.parse stores for each row. parse treats an HTML reply that contains the
 * receipt caption as success and strips its print and close buttons. It maps "记录未找到" to the "nil"
 * marker and throws on any other reply. getCommonHeader and getPostParams read the current login's
 * config on each call.
 */
package kd.ebg.receipt.banks.zjrc.dc.service.api.receipt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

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
 * 100024 浙江农信，历史电子回单获取(ebank)，返回回单页面内容。
 */
public class DownLoadBankReceiptImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DownLoadBankReceiptImpl.class);
    /**
     * Transaction code written both into the XML header and into the tranCode form field.
     */
    private static final String TRANCODE_100024 = "100024";

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        // Each request gets a new sequence as its serialNo.
        Element root = getCommonHeader(TRANCODE_100024, Sequence.genSequence());

        Element reqBody = JDomUtils.addChild(root, "reqBody");

        Map<String, Object> paramsMap = bankReceiptRequest.getParamsMap();

        // warrantType comes from the request parameters, not from ZJRCDCCommConfig.
        JDomUtils.addChild(reqBody, "warrantType", (String) paramsMap.get("warrantType"));

        JDomUtils.addChild(reqBody, "accountNo", bankReceiptRequest.getAccNo());

        Element yqElecWarrantFlowNoList = JDomUtils.addChild(reqBody, "yqElecWarrantFlowNoList");
        // The single row inside yqElecWarrantFlowNoList is itself named "reqBody".
        Element row = JDomUtils.addChild(yqElecWarrantFlowNoList, "reqBody");
        JDomUtils.addChild(row, "tellerSeqNo", (String) paramsMap.get("tellerSeqNo"));
        JDomUtils.addChild(row, "subTranFlow", (String) paramsMap.get("subTranFlow"));
        // The date tag is filled from the transferTime value of the summary row.
        JDomUtils.addChild(row, "date", (String) paramsMap.get("transferTime"));

        return getPostParams(root, TRANCODE_100024);
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String respStr) {
        // The marker strings are loaded through ResManager, so the match compares against the
        // localized resource text.
        if (respStr.contains(ResManager.loadKDString("<caption>银企电子回单</caption>",
                "DownLoadBankReceiptImpl_0", "ebg-receipt-banks-zjrc-dc", new Object[0]))) {
            // Removes the print and close buttons so the stored page holds only the receipt
            // content. The replacement only happens when the markup matches the resource text
            // exactly.
            respStr = respStr.replace(ResManager.loadKDString("<button class=\"submit\" id=\"printBtn\">打&nbsp;&nbsp;印</button>",
                    "DownLoadBankReceiptImpl_1", "ebg-receipt-banks-zjrc-dc", new Object[0]), "");
            respStr = respStr.replace(ResManager.loadKDString("<button class=\"reset\" id=\"close\">关&nbsp;&nbsp;闭</button>",
                    "DownLoadBankReceiptImpl_2", "ebg-receipt-banks-zjrc-dc", new Object[0]), "");
            return BankReceiptResponseEB.success(respStr);
        } else if (respStr.contains(ResManager.loadKDString("记录未找到", "DownLoadBankReceiptImpl_3",
                "ebg-receipt-banks-zjrc-dc", new Object[0]))) {
            // "nil" is returned as success data so that "no record" is told apart from a receipt
            // page.
            return BankReceiptResponseEB.success("nil");
        } else {
            // Any other reply stops processing and puts the whole response text in the message.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回异常：%s",
                    "DownLoadBankReceiptImpl_7", "ebg-receipt-banks-zjrc-dc", new Object[0]), respStr));

        }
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
                "DownLoadBankReceiptImpl_5", "ebg-receipt-banks-zjrc-dc", new Object[0]);
    }

    /**
     * reqDate and reqTime are both formatted from the same Date, so they describe one instant; a
     * time of 14:05:09.123 gives reqTime "140509123".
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
     * Returns "tranCode=<code>&url=<protocol>://<ip>:<port>/bce/bceElecWarrent.do&transData="
     * followed by the URL-encoded XML. Only transData is encoded; the url value is appended as it
     * stands.
     */
    public static String getPostParams(Element root, String transCode) {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        ZJRCDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(ZJRCDCCommConfig.class, bankLoginId);
        String params = "tranCode="+transCode+"&url="+config.getSignProtocol()+"://"+config.getSING_SERVER_IP()+":"+config.getSIGN_PORT()+"/bce/bceElecWarrent.do&transData=";
        String charset = RequestContextUtils.getCharset();
        String content;
        try {
            // The XML is serialized in the request charset without indentation or line separators,
            // and that same charset is used to encode it.
            String requestStr = JDomUtils.root2StringNoIndentLineNoSeparator(root, charset);
            logger.info("交易码：{}-请求参数明文：{}", transCode, requestStr);
            // URLEncoder turns characters such as '<' into %3C and spaces into '+', so the XML
            // survives as a form value.
            content = URLEncoder.encode(requestStr, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is reported with that name; any other serialization error is
            // wrapped as it is.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("字符集不支持%s",
                    "DownLoadBankReceiptImpl_8", "ebg-receipt-banks-zjrc-dc", new Object[0]), charset), e);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return params + content;
    }
}
