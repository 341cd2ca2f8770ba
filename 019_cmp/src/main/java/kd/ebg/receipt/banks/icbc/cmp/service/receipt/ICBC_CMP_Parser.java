/*
 * Reads the bank's replies in two steps. decodeRsp turns the raw key=value reply into plaintext,
 * or throws for an error or unknown reply. parseHeader reads the return code and message from the
 * pub element of the parsed XML. parseHeader uses e2StrPlain to serialise RetMsg, so the message
 * keeps its markup form instead of the unescaped text.
 */
package kd.ebg.receipt.banks.icbc.cmp.service.receipt;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;
import kd.ebg.receipt.common.framework.communication.LoggerConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.utils.StrUtil;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * @see BankResponse
 * 工商银行CMP平台返回报文的解析类：解析报文头中的返回码与返回信息，并对响应内容进行解码
 */
public class ICBC_CMP_Parser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ICBC_CMP_Parser.class);

    /**
     * 解析报文报头信息
     *     <eb><pub>
     *             ...
     *             <RetCode>
     *             <RetMsg>
     *             <ErrMsg>
     *     </pub></eb>
     * 返回码取RetCode，返回信息由RetMsg与ErrMsg拼接
     * @param pub
     * @return
     */
    public static BankResponse parseHeader(Element pub) {
        BankResponse rsp = new BankResponse();

        // getChildTextTrim returns null when RetCode is absent, so the response code can be null.
        String retCode = pub.getChildTextTrim("RetCode");

        //取RetMsg节点内未经转义处理的原始内容
        String retMsg = "";
        Element RetMsgElement = pub.getChild("RetMsg");
        if (null != RetMsgElement) {
            // With no indent and no line breaks, the serialised form starts with the start tag.
            // Because empty elements are expanded, an empty RetMsg becomes <RetMsg></RetMsg> and
            // yields "". For example, <RetMsg>a&amp;b</RetMsg> yields "a&amp;b", with the escape
            // kept.
            String retMessage = e2StrPlain(RetMsgElement, "GBK");
            final String startTag = "<RetMsg>";
            final String endTag = "</RetMsg>";
            int start = retMessage.indexOf(startTag);
            // The end tag is searched from the start tag onward, so the substring takes the text
            // between the first start tag and the end tag after it.
            int end = retMessage.indexOf(endTag, start);
            retMsg = retMessage.substring(start + startTag.length(), end);
        }
        // ErrMsg is read untrimmed and is null when the element is absent.
        String errMsg = pub.getChildText("ErrMsg");

        rsp.setResponseCode(retCode);
        rsp.setResponseMessage(StrUtil.join(" ", retMsg, errMsg));

        return rsp;
    }

    /**
     * Serialises one element on a single line in the given encoding, trimmed.
     */
    private static String e2StrPlain(Element element, String encoding) {
        XMLOutputter outputter = new XMLOutputter();
        outputter.setEncoding(encoding);
        outputter.setIndent("");
        outputter.setLineSeparator("");
        outputter.setExpandEmptyElements(true);
        return outputter.outputString(element).trim();
    }


    /**
     * 解码工行响应内容，响应形如 key=value：
     * reqData=Base64编码的内容，解码后返回明文；
     * errorCode=... 表示出错，抛出异常；其他情况同样抛出异常。
     *
     * @param content
     * @return
     */
    public static String decodeRsp(String content, boolean logContent) {
        if (StrUtil.isEmpty(content))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("工行响应内容为空", "ICBC_CMP_Parser_0", "ebg-receipt-banks-icbc-cmp", new Object[0]));

        // The split is at the first "=", so Base64 padding stays in the value. For example,
        // "reqData=QUJD" gives the key reqData and the value QUJD, which decodes to the bytes of
        // "ABC".
        int sep = content.indexOf("=");
        if (sep == -1) {
            throw EBExceiptionUtil.serviceException( ResManager.loadKDString("解码失败,工行响应格式错误:不含'='", "ICBC_CMP_Parser_1", "ebg-receipt-banks-icbc-cmp", new Object[0]));
        }

        String temp = content.substring(0, sep);
        String result = content.substring(1 + sep);
        if("reqData".equals(temp)) {
            String charsetName = EBContext.getContext().getCharsetName();
            String reqData = null;
            try {
                // The decoded bytes are turned into text with the context charset; an unknown
                // charset name becomes a service exception.
                reqData = new String(Base64.decodeBase64(result), charsetName);
            } catch (UnsupportedEncodingException e) {
                throw EBExceiptionUtil.serviceException( String.format(ResManager.loadKDString("解码失败，不支持的字符集%s", "ICBC_CMP_Parser_6", "ebg-receipt-banks-icbc-cmp", new Object[0]), charsetName), e);
            }
            // The plaintext is written to the response log only when logContent is set.
            if (logContent) {
                LoggerConnection.writeLogger("response", String.format(ResManager.loadKDString("解码后得到明文是%s", "ICBC_CMP_Parser_7", "ebg-receipt-banks-icbc-cmp", new Object[0]), reqData));
            }
            return reqData;
        }else if("errorCode".equals(temp)){ //其他错误
            // The whole reply, key included, is put into the error message.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("工行响应内容错误:%s", "ICBC_CMP_Parser_8", "ebg-receipt-banks-icbc-cmp", new Object[0]), content));
        }else{
            // Any other key before the first "=" is rejected.
            throw EBExceiptionUtil.serviceException( ResManager.loadKDString("解码失败,工行响应内容错误:工行返回的密文中不含reqData", "ICBC_CMP_Parser_5", "ebg-receipt-banks-icbc-cmp", new Object[0]));
        }
    }

}
