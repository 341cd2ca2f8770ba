/*
 * Gets a signature for an outgoing request element from a separate signing server. The static sign
 * entry reads the per-login config and proceeds only when the signing flag is exactly "true". It
 * then serializes the element as GBK, wraps it in a fixed request envelope that carries its GBK
 * byte length, and sends it through the receipt framework, with this same class acting as the
 * bank-receipt implementation. The reply is then checked for an error number or signed data. The
 * framework overrides pass the request text through unchanged, wrap the raw reply as a success,
 * and point the connection at the signing port and protocol from the bank parameters.
 */
package kd.ebg.receipt.banks.nbcb.dc.services.sign;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.nbcb.dc.services.DomHelper;
import kd.ebg.receipt.banks.nbcb.dc.services.receipt.NBCBDcCommConfig;
import kd.ebg.receipt.banks.nbcb.dc.utils.EncodingUtil;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom.Element;

public class SignService extends AbstractBankReceiptImpl implements IBankReceipt {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignService.class);

    /**
     * 对请求报文头头进行签名
     */
    @SuppressWarnings("unchecked")
    public static String sign(Element opReq) throws EBServiceException {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        NBCBDcCommConfig nbcbDcCommConfig = EBConfigBuilder.getInstance().buildConfig(NBCBDcCommConfig.class, bankLoginId);
        // Any flag value other than exactly "true", including null, returns the literal text
        // "null" rather than a Java null, so callers get that string as the signature value.
        if (!Objects.equals(nbcbDcCommConfig.getIsSig(), "true")) {//只有是true的是否，才进行签名
            return "null";
        }
        logger.info("---------签名开始----------");
        // A new instance is made for each call; the class has no instance fields, so nothing is
        // shared between signing calls.
        SignService signService = new SignService();
        String originData = signService.createSignReqMsg(opReq);
        String sidnedContent = signService.dosign(originData);
        String signedData = signService.getSignedData(sidnedContent);
        logger.info("---------签名完成----------");
        return signedData;
    }

    /*
     * 执行签名
    */
    private String dosign(String signMsg) throws EBServiceException {
        String sidnedContent = null;
        try {
            logger.info("签名请求报文:\n" + signMsg);
            sidnedContent = sendAndRcv4Sign(signMsg);
            logger.info("签名返回报文:" + sidnedContent);
        } catch (EBServiceException ex) {
            throw ex;
        } catch (Exception ex) {
            EBServiceException e = EBExceiptionUtil.serviceException
                    (String.format(ResManager.loadKDString("签名服务器签名失败,原因:%s",
                            "SignService_5", "ebg-receipt-banks-nbcb-dc"),
                            ex.getMessage()), ex);
            logger.error("", e);
            throw e;
        }
        return sidnedContent;
    }

    /*
     * 创建签名请求报文
     * <msg>
     * <msg_head>
     * <msg_type>0</msg_type>
     * <msg_id>1005</msg_id>
     * <msg_sn>0</msg_sn>
     * <version>1</version>
     * </msg_head>
     * <msg_body>
     * <origin_data_len>原报文的gbk字节长度</origin_data_len>
     * <origin_data>原报文的数据</origin_data>
     * </msg_body>
     * </msg>
    */
    private String createSignReqMsg(Element opReq) throws EBServiceException {
        // The element is serialized as GBK, the same charset used to count origin_data_len, so the
        // declared length matches the bytes sent.
        String originData = DomHelper.element2StringPlain(opReq, "gbk");
        return createSignReqMsg(originData);
    }

    private String createSignReqMsg(String originData) throws EBServiceException {
        // The length counts GBK bytes, not characters: origin data made of two Chinese characters
        // plus "ab" gives 2×2+2 = 6. The origin data is inserted without escaping, so it sits
        // inside origin_data as nested markup.
        String requestMsg = "<?xml version=\"1.0\" encoding=\"gbk\" ?>\n"
                + "<msg>\n"
                + "<msg_head>\n"
                + "<msg_type>0</msg_type>\n"
                + "<msg_id>1005</msg_id>\n"
                + "<msg_sn>0</msg_sn>\n"
                + "<version>1</version>\n"
                + "</msg_head>\n"
                + "<msg_body>\n"
                + "<origin_data_len>" + EncodingUtil.encode(originData, "gbk").length + "</origin_data_len>\n"
                + "<origin_data>" + originData + "</origin_data>\n"
                + "</msg_body>\n"
                + "</msg>";
        return requestMsg;
    }

    private String getSignedData(String sidnedContent) throws EBServiceException {
        logger.info("准备解析返回的节点<signed_data>数据.");
        // A reply without an XML declaration gets a gb2312 declaration and an opening msg tag
        // added in front, so a reply that starts after the msg start tag still parses as one
        // document.
        if (!sidnedContent.startsWith("<?xml")) {
            String add = "<?xml version=\"1.0\" encoding=\"gb2312\"?><msg>";
            logger.info("返回数据未包含<?xml 头指令,银企补充数据:" + add);
            sidnedContent = add + sidnedContent;
        }
        Element msg = JDomUtils.string2Root(sidnedContent, "gb2312");
        Element msgBody = DomHelper.getChildElementNotNull(msg, "msg_body");
        String errorNo = DomHelper.getChildText(msgBody, "error_no");
        // A returned error number takes priority over any signed data and ends the call with an
        // exception that carries that number.
        if (null != errorNo) {
            EBServiceException ex = EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("签名失败, 签名返回错误号<error_no>:%s",
                            "SignService_6", "ebg-receipt-banks-nbcb-dc"), errorNo));
            logger.error("", ex);
            throw ex;
        }
        String signedData = DomHelper.getChildTextNotNull(msgBody, "signed_data");
        // When no text is obtained for signed_data, control falls through to the exception below,
        // which reports the node as missing.
        if (signedData != null) {
            return signedData;
        }
        EBServiceException e = EBExceiptionUtil.serviceException(
                ResManager.loadKDString("签名失败,返回数据中节点<signed_data>不存在",
                        "SignService_2", "ebg-receipt-banks-nbcb-dc"));
        logger.error("", e);
        throw e;
    }

    private String sendAndRcv4Sign(String signMsg) throws EBServiceException {
        try {
            new BankReceiptRequest();
            BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().requestStr(signMsg).build();
            IBankReceipt signService = new SignService();
            // The context charset is switched to GBK only for the signing exchange and is then set
            // back from the bank's "charset" parameter.
            EBContext.getContext().setCharsetName("gbk");
            // doBiz is inherited from the base class; the overrides below supply its outgoing
            // text, reply handling and connection port and protocol.
            BankReceiptResponseEB receiptResponseEB = signService.doBiz(bankReceiptRequest);
            EBContext.getContext().setCharsetName(RequestContextUtils.getBankParameterValue("charset"));
            return (String) receiptResponseEB.getData();
        } catch (Exception e) {
            EBServiceException ex = EBExceiptionUtil.serviceException
                    (String.format(ResManager.loadKDString("签名过程中发生异常,原因:%s, 请检查。",
                            "SignService_7", "ebg-receipt-banks-nbcb-dc"),
                            e.getMessage()), e);
            logger.info("", ex);
            throw ex;
        }
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        // The envelope is already complete XML, so it is sent unchanged.
        return bankReceiptRequest.getRequestStr();
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        // Every reply is marked as a success here; error_no and signed_data are only checked
        // later, in getSignedData.
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The base settings are applied first; then port and protocol are overwritten with the
        // signPort and signProtocol bank parameters, so the exchange goes to the signing endpoint.
        super.configFactory(factory);
        String port = RequestContextUtils.getBankParameterValue("signPort");
        String protocol = RequestContextUtils.getBankParameterValue("signProtocol");
        factory.setPort(port);
        factory.setProtocol(protocol);
    }
}
