/*
 * Calls an external signing service over a tcp connection and returns the signature it produces.
 * pack puts a hand-built HTTP POST header in front of the caller's text, with Content-Length set
 * to the text's GBK byte count. configFactory aims the connection at the ip and signPort bank
 * parameters and sets the charset to GBK. parse reads the XML reply and fails unless its head
 * result is 0. The static sign method runs this whole cycle through doBiz for one string.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.login;

import java.io.ByteArrayInputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.utils.IOUtils;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class BankSignByNcImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    EBGLogger log = EBGLogger.getInstance().getLogger(this.getClass());

    /**
     * Content-Length counts GBK bytes, not characters, because the body is sent in GBK as set in
     * configFactory; a body of three Chinese characters gives 6.
     */
    private String setSignHeader(String signSrc) {
        int length = 0;
        try {
            length = signSrc.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            log.error("不支持的编码");
            throw new ReceiptException(
                    String.format(ResManager.loadKDString("不支持的编码格式：%s", "BankSignByNcImpl_7", "ebg-receipt-banks-hfb-dc", new Object[0]), e.getMessage()), e);
        }
        log.info("签名报文Content-Length:{}", length);
        // The connection uses the tcp protocol, so the request line, the headers and the blank
        // line that ends them are written here as text; per HTTP, the closing empty line separates
        // the headers from the body.
        String header = "POST /servlet/ABC95599.Trans HTTP/1.1\r\n" +
                "Content-Type: INFOSEC_SIGN/1.0\r\n" +
                "Content-Length: " + length + "\r\n" +
                "User-Agent: Jakarta Commons-HttpClient/2.0.2\r\n" +
                "Host: 127.0.0.1\r\n\r\n";
        return header;
    }

    /**
     * 获取签名数据
     *
     * @param str
     * @return
     * @throws EBServiceException
     */
    public String getSign(String str) throws EBServiceException {
        // The reply is decoded with the charset of the current request context, which
        // configFactory sets to GBK.
        Element root = string2Root(str, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        String result = head.getChildText("result");
        String title = head.getChildText("title");
        // A result other than 0 (case-insensitive), or a missing result, raises a service
        // exception that gives the head title as the reason.
        if (!"0".equalsIgnoreCase(result)) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("签名失败，原因：%s", "BankSignByNcImpl_8", "ebg-receipt-banks-hfb-dc", new Object[0]), title));
        }
        Element body = root.getChild("body");
        // Returns the text of body/sign, which is null when no sign element is present.
        return body.getChildText("sign");
    }

    public static Element string2Root(String content, String encoding) throws EBServiceException {
        Document document = string2Document(content, encoding);
        return document.getRootElement();
    }

    private static Document string2Document(String content, String encoding) throws EBServiceException {
        String data = content;
        // Anything before the first html tag is dropped so parsing starts at that element; the
        // untouched reply is kept in data for the error message.
        int startPoint = content.indexOf("<html");
        if (-1 != startPoint) {
            content = content.substring(startPoint);
        }
        // The declared encoding must be the one used to turn the text into bytes below, or the
        // parser would read those bytes in the wrong charset.
        content = "<?xml version=\"1.0\" encoding = \"" + encoding + "\"?>" + content;
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(content.getBytes(encoding));
            SAXBuilder builder = new SAXBuilder();
            // 禁止解析外部实体和外部DTD
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return builder.build(bais);
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("不支持字符集%s", "BankSignByNcImpl_9", "ebg-receipt-banks-hfb-dc", new Object[0]), encoding), e);
        } catch (UTFDataFormatException e) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("字符集不符,实际报文字符集不是%s", "BankSignByNcImpl_10", "ebg-receipt-banks-hfb-dc", new Object[0]), encoding), e);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("不是xml格式 :%s", "BankSignByNcImpl_11", "ebg-receipt-banks-hfb-dc", new Object[0]), data), e);
        } finally {
            // The stream is closed on every path, including when parsing throws.
            IOUtils.closeInputStreamQuietly(bais);
        }
    }

    public String pack(BankReceiptRequest bankReceiptRequest) {
        String signSrc = bankReceiptRequest.getRequestStr();
        log.info("原始签名数据："+signSrc);
        try {
            // ISO8859-1 maps each byte to one char and back without loss, so this round trip
            // yields the text as GBK carries it; characters GBK cannot encode are replaced during
            // the first getBytes.
            String str = new String(signSrc.getBytes("GBK"), "ISO8859-1");
            signSrc = new String(str.getBytes("ISO8859-1"), "GBK");
            log.info("转为GBK编码后签名数据:{}", signSrc);
            // The header is computed from the converted text, so its Content-Length matches the
            // body that follows it.
            signSrc = setSignHeader(signSrc) + signSrc;
        } catch (UnsupportedEncodingException e) {
            throw new ReceiptException(String.format(ResManager.loadKDString("恒丰银行签名接口打包异常：%s", "BankSignByNcImpl_12", "ebg-receipt-banks-hfb-dc", new Object[0]), e.getMessage()), e);
        }
        log.info("恒丰银行签名接口请求报文:{}", signSrc);
        return signSrc;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        log.info("签名数据返回："+responseStr);
        // The response payload becomes the extracted signature string, not the raw reply.
        responseStr = getSign(responseStr);
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // Matches the request path written into the header by setSignHeader.
        return "/servlet/ABC95599.Trans";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("签名服务", "BankSignByNcImpl_6", "ebg-receipt-banks-hfb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String verifyIp = RequestContextUtils.getBankParameterValue("ip");//获取签名服务ip
        String verifyPort = RequestContextUtils.getBankParameterValue("signPort");//获取签名服务端口
        factory.setIp(verifyIp);
        factory.setPort(verifyPort);
        // pack writes its own HTTP header while the protocol here is tcp, so these two must change
        // together.
        factory.setProtocol("tcp");
        factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
        // GBK here must agree with the GBK used for Content-Length in setSignHeader and for
        // decoding the reply in getSign.
        EBContext.getContext().setCharsetName("GBK");
        log.info("恒丰银行签名服务ip:{},端口:{}", verifyIp,verifyPort);
    }

    /**
     * A fresh instance is created per call, so nothing is shared between signatures; the returned
     * value is the body/sign text that parse placed in the response.
     */
    public static String sign(String signSrc) {
        BankSignByNcImpl bankSignByNc = new BankSignByNcImpl();

        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().requestStr(signSrc).build();
        BankReceiptResponseEB receiptResponseEB = bankSignByNc.doBiz(bankReceiptRequest);

        return (String) receiptResponseEB.getData();

    }
}
