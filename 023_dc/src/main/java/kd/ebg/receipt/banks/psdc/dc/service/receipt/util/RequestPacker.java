/*
 * Builds the XML request messages for a statement query (operation 2108) and a receipt query
 * (operation 2064). Each packer starts from requestRootElement, which fills a shared Head from the
 * current bank login's config, and then adds a Param block. It serializes the document as GBK and
 * passes the text to createCommonMsg, which puts a ten-character header in front. The length in
 * that header counts GBK bytes, so the message must go out encoded as GBK for the header to match
 * the body.
 */
package kd.ebg.receipt.banks.psdc.dc.service.receipt.util;

import java.io.UnsupportedEncodingException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.banks.psdc.dc.service.receipt.PsbcDcCommConfig;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Document;
import org.jdom.Element;

public class RequestPacker {

    /**
     * 组装对账报文
     *
     * @param accNo
     * @param getTransDate
     * @return
     */
    public static String detailtPack(String accNo, LocalDate getTransDate) {
        Element root = requestRootElement("2108");
        Element Param = JDomUtils.addChild(root, "Param");
        JDomUtils.addChild(Param, "Query_Account", accNo);
        // Begin and end date are both the given day in yyyyMMdd form, so each request covers
        // exactly one day.
        JDomUtils.addChild(Param, "Begin_Date", getTransDate.format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(Param, "End_Date", getTransDate.format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(Param, "Reserved1", "");
        JDomUtils.addChild(Param, "Reserved2", "");
        JDomUtils.addChild(Param, "Reserved3", "");
        JDomUtils.addChild(Param, "Reserved4", "");
        String xmlStr = JDomUtils.doc2StrGBK(new Document(root));
        return createCommonMsg(xmlStr);
    }

    /**
     * 组装回单报文
     *
     * @param transDate     交易日期
     * @param EnterpriseID  企业账号
     * @return
     */
    public static String receiptPack(String transDate, String EnterpriseID) {
        Element root = requestRootElement("2064");
        Element Param = JDomUtils.addChild(root, "Param");
        JDomUtils.addChild(Param, "Tx_Date", transDate);
        JDomUtils.addChild(Param, "EnterpriseID", EnterpriseID);
        JDomUtils.addChild(Param, "Reserved1", "");
        JDomUtils.addChild(Param, "Reserved2", "");
        JDomUtils.addChild(Param, "Reserved3", "");
        JDomUtils.addChild(Param, "Reserved4", "");
        String xmlStr = JDomUtils.doc2StrGBK(new Document(root));
        return createCommonMsg(xmlStr);
    }


    /**
     * 构造请求报文根节点
     * @param OpName
     * @return
     */
    public static Element requestRootElement(String OpName){
        Element root = new Element("root");
        Element Head = JDomUtils.addChild(root, "Head");
        JDomUtils.addChild(Head, "OpName", OpName);
        // The bank login ID comes from the current EBContext, so this must run where that context
        // is set; it selects which PsbcDcCommConfig supplies the system code and merchant ID.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        PsbcDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(PsbcDcCommConfig.class, bankLoginId);
        JDomUtils.addChild(Head, "Outsys_Code", config.getOutsys_Code());
        JDomUtils.addChild(Head, "merch_id", config.getGroupNo());
        // OpDate is today's date on this machine, not the transaction date being queried.
        JDomUtils.addChild(Head, "OpDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        return root;
    }

    /**
     * 邮储银行的报文格式：
     * 报文长度(5位) + 是否有后续报文标志(1位) + 报文类型(4位) + 报文内容
     * @param xmlStr
     * @return
     */
    public static String createCommonMsg(String xmlStr) {
        return createCommonMsg(xmlStr, false);
    }

    public static String createCommonMsg(String xmlStr, boolean moreMsgFlag) {
        // 第1至5位：报文内容的GBK字节长度，左补0
        int xmlStrLen = getLength(xmlStr);
        StringBuilder buffer = new StringBuilder();
        // Bytes, not chars, are counted because Chinese characters take two bytes each in GBK. For
        // example, a body of 300 ASCII characters plus 10 Chinese characters is 320 bytes, so the
        // message starts 00320, then 0 for no follow-on message, then 0000.
        buffer.append(formatLen(String.valueOf(xmlStrLen), 5, '0'));
        // 第6位：是否有后续报文
        if (moreMsgFlag) {
            buffer.append("1");
        } else {
            buffer.append("0");
        }
        // 第7到10位：报文类型，当这个消息为请求/应答消息=0000，这里是请求
        buffer.append("0000");
        // 第11位开始是报文的内容
        buffer.append(xmlStr);
        return buffer.toString();
    }

    public static String formatLen(String orgStr, int exptecedLength, char pad) {
        try {
            // A missing GBK charset is rethrown unchecked as a ReceiptException.
            return EBGStringUtils.formatLen(orgStr, exptecedLength, true, pad, "GBK");
        } catch (UnsupportedEncodingException e) {
            throw new ReceiptException(e);
        }
    }

    public static int getLength(String msg) {
        int length = 0;
        try {
            // Uses GBK to agree with doc2StrGBK, which produced the body being measured.
            length = msg.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            throw new ReceiptException(e);
        }
        return length;
    }
}
