/*
 * Builds the request for one page of the receipt file list for a client reference number, and
 * hands back the bank reply unread. pack takes cltRefNo and page from the request's parameter map
 * and builds an ASYNRECEIPTINFOTRNRQ message under a sign-on header. It masks the password for the
 * log and returns GBK text. parse only logs the reply and wraps it as a success. The reference
 * goes in the same CLT_REF_NO tag that SubmitBankReceiptBatchNoApiImpl reads from its reply on
 * success.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt.api;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cib.dc.services.receipt.CibDcCommConfig;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.DateTimeUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom.Element;

public class GetBankReceiptNameApiImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(GetBankReceiptNameApiImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        Map<String, Object> paramMap = request.getParamsMap();
        String cltRefNo = (String) paramMap.get("cltRefNo");
        // The map must hold page as an Integer: a missing value fails on unboxing, and a value of
        // another type fails on the cast.
        int page = (Integer) paramMap.get("page");
        String requestXml = buildAsynReceiptReq(cltRefNo, page);
        // 日志中屏蔽登录密码
        logger.info("兴业银行获取回单文件列表-请求报文：\n"
                + requestXml.replaceAll("<USERPASS>[^<]*</USERPASS>", "<USERPASS>******</USERPASS>"));
        return requestXml;
    }


    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // No status check happens here; any reply, an error reply included, is returned as success
        // for the caller to interpret.
        logger.info("兴业银行获取回单文件列表-响应报文：\n" + responseStr);
        return BankReceiptResponseEB.success(responseStr);
    }

    private String buildAsynReceiptReq(String cltRefNo, int page) {
        Element head = buildHeadMessage();
        Element sec = JDomUtils.addChild(head, "SECURITIES_MSGSRQV1");
        Element asy = JDomUtils.addChild(sec, "ASYNRECEIPTINFOTRNRQ");
        JDomUtils.addChild(asy, "TRNUID", Sequence.genSequence());
        Element rqb = JDomUtils.addChild(asy, "RQBODY");
        // The page number goes in a PAGE attribute of RQBODY, not in a child element.
        rqb.setAttribute("PAGE", page + "");
        JDomUtils.addChild(rqb, "CLT_REF_NO", cltRefNo);
        return JDomUtils.element2StringPlain(head, "GBK");
    }

    private Element buildHeadMessage() {
        // Credentials come from the receipt-list settings of the bank login bound to the current
        // context, so this must run where that context holds a login ID.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CibDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(CibDcCommConfig.class, bankLoginId);

        Element cms = new Element("FOX");
        Element eb = JDomUtils.addChild(cms, "SIGNONMSGSRQV1");
        Element pub = JDomUtils.addChild(eb, "SONRQ");
        JDomUtils.addChild(pub, "DTCLIENT", DateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        JDomUtils.addChild(pub, "CID", config.getReceiptFetchListClientId());
        JDomUtils.addChild(pub, "USERID", config.getReceiptFetchListUserId());
        JDomUtils.addChild(pub, "USERPASS", config.getReceiptFetchListPwd());
        JDomUtils.addChild(pub, "GENUSERKEY", "N");
        JDomUtils.addChild(pub, "LANGUAGE", "CHS");
        JDomUtils.addChild(pub, "APPID", "");
        JDomUtils.addChild(pub, "APPVER", "1.0");
        return cms;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CIB_DC_RECEIPT_NAME";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("兴业银行获取回单文件名","GetBankReceiptNameApiImpl_0", "ebg-receipt-banks-cib-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The FOX Content-Type header is set after the base configuration of the factory.
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-fox");
    }
}
