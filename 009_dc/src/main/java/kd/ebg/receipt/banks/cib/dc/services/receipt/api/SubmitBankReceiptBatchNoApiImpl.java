/*
 * Asks the bank to prepare the receipts of one account for one day and returns the batch reference
 * it assigns. pack formats the transaction date and builds an ELECTRONICRECEIPTTRNRQ message under
 * a sign-on header, masking the password before logging. parse reads the GBK reply. When the
 * status code is 0 it returns CLT_REF_NO. Otherwise it accepts a message that begins with a
 * configured prefix, or else throws a ReceiptException. The header uses the receipt-list
 * credentials of the current bank login, built the same way as in GetBankReceiptNameApiImpl.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt.api;

import java.time.format.DateTimeFormatter;
import java.util.Date;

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
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.jdom.Document;
import org.jdom.Element;

public class SubmitBankReceiptBatchNoApiImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SubmitBankReceiptBatchNoApiImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        String accNo = request.getAccNo();
        // The bank's date field takes the dashed yyyy-MM-dd form.
        String transDateStr = request.getTransDate().format( DateTimeFormatter.ofPattern("yyyy-MM-dd") );
        // 组装报文
        String requestXml = buildReceiptReq(accNo, transDateStr);

        // 日志中屏蔽登录密码
        logger.info("兴业银行获取提交回单批次号-请求报文：\n"
                + requestXml.replaceAll("<USERPASS>[^<]*</USERPASS>", "<USERPASS>******</USERPASS>"));
        return requestXml;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        logger.info("兴业银行获取提交回单批次号-响应报文：\n" + responseStr);
        Element fox = parseRoot(responseStr);
        Element sec = JDomExtUtils.getChildElement(fox, "SECURITIES_MSGSRSV1");
        Element ele = JDomExtUtils.getChildElement(sec, "ELECTRONICRECEIPTTRNRS");
        Element sta = JDomExtUtils.getChildElement(ele, "STATUS");
        String code = JDomExtUtils.getChildElement(sta, "CODE").getTextTrim();

        // Code 0 means the bank accepted the request; the CLT_REF_NO text in RSBODY is the value
        // handed back.
        if ("0".equals(code)) {
            Element rsb = JDomExtUtils.getChildElement(ele, "RSBODY");
            Element clt = JDomExtUtils.getChildElement(rsb, "CLT_REF_NO");
            return BankReceiptResponseEB.success(clt.getTextTrim());
        } else {
            Element mes = JDomExtUtils.getChildElement(sta, "MESSAGE");
            String message = mes.getText();
            // A non-zero reply whose message starts with the configured IS_EXIST_BATCH_NO text
            // still counts as success. The prefix is cut off and the rest is returned, so a
            // message made of the prefix followed by X yields X.
            String mark = PropertiesConstantsUtils.getValue("IS_EXIST_BATCH_NO");
            if(message != null && message.startsWith(mark)){
                message = message.substring(mark.length());
                return BankReceiptResponseEB.success(message);
            }
            // Any other non-zero code ends in an exception carrying the bank's code and message.
            throw new ReceiptException(
                    String.format(ResManager.loadKDString("调用ELECTRONICRECEIPTTRNRS接口获取到银行错误报文，银行返回码[%1$s]:%2$s", "SubmitBankReceiptBatchNoApiImpl_3", "ebg-receipt-banks-cib-dc", new Object[0]), code, message));
        }

    }

    private Element parseRoot(String response) {
        // Replies are decoded as GBK, the same encoding used to write the request.
        Document doc = JDomUtils.string2Document(response, "GBK");
        return doc.getRootElement();
    }

    private Element buildHeadMessage() {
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

    private String buildReceiptReq(String accNo, String transDate) {
        Element head = buildHeadMessage();
        Element sec = JDomUtils.addChild(head, "SECURITIES_MSGSRQV1");
        Element ele = JDomUtils.addChild(sec, "ELECTRONICRECEIPTTRNRQ");
        // Each request gets a fresh TRNUID from the sequence generator.
        JDomUtils.addChild(ele, "TRNUID", Sequence.genSequence() + "");
        Element rqb = JDomUtils.addChild(ele, "RQBODY");
        // The receipt type is fixed at 01, and RECEIPTDATE carries the dashed date from pack.
        JDomUtils.addChild(rqb, "RECEIPT_TYPE", "01");
        JDomUtils.addChild(rqb, "ACCTID", accNo);
        JDomUtils.addChild(rqb, "RECEIPTDATE", transDate);

        return JDomUtils.element2StringPlain(head, "GBK");
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CIB_DC_SUBMIT_BATCH_NO";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("兴业银行提交回单批次号请求", "SubmitBankReceiptBatchNoApiImpl_2", "ebg-receipt-banks-cib-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-fox");
    }
}
