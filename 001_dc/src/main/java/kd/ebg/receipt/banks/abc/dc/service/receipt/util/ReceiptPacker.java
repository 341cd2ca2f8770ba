/*
 * Builds the XML request messages sent to the bank for receipt queries. Each public packing method
 * starts from the common header element from createABCRoot4New, adds its transaction-specific
 * children, and hands the tree to covert2ABCMessage. That method serializes the tree without an
 * XML declaration in the given charset and prefixes a 7-character length header. On any
 * serialization error the message comes back as an empty string, so callers see no exception.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt.util;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.utils.StrUtil;

import org.jdom.Element;

/**
 * 农行获取电子回单请求报文/协议包类
 *
 */
public class ReceiptPacker {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptPacker.class);

    /**
     * Sends only a start date under Corp, with AlterFlag fixed to "1"; no end date or account is
     * included.
     */
    public static String pack(String transCode, String transDate, String corpNo, String opNo,
                              String charset) {
        Element root = createABCRoot4New(transCode, corpNo, opNo);
        Element corp = JDomUtils.addChild(root, "Corp");
        JDomUtils.addChild(corp, "StartDate", transDate);
        JDomUtils.addChild(corp, "AlterFlag", "1");
        return covert2ABCMessage(root, charset);
    }

    /**
     * Queries one account for a single day: StartDate and EndDate are both transDate, LastJrnNo
     * starts at "0" and StartTime is left empty.
     */
    public static String detailRequestPack(String transCode, String corpNo, String opNo, String dbProv,
                                           String accNo, String transDate, String charset, String bankCurrency) {
        Element root = createABCRoot4New(transCode, corpNo, opNo);
        Element corp = JDomUtils.addChild(root, "Corp");
        JDomUtils.addChild(corp, "StartDate", transDate);
        JDomUtils.addChild(corp, "EndDate", transDate);
        Element channel = JDomUtils.addChild(root, "Channel");
        JDomUtils.addChild(channel, "LastJrnNo", "0");
        Element cmp = JDomUtils.addChild(root, "Cmp");
        JDomUtils.addChild(cmp, "DbAccNo", accNo);
        JDomUtils.addChild(cmp, "DbProv", dbProv);
        JDomUtils.addChild(cmp, "DbCur", bankCurrency);
        JDomUtils.addChild(cmp, "StartTime", "");

        return covert2ABCMessage(root, charset);
    }


    /**
     * Asks for one receipt, identified by the fields of a FileInfo row that
     * ReceiptParser.parseFileContent read from the bank's detail file; info must not be null.
     */
    public static String todayReceiptRequestPack(String transCode, String corpNo, String opNo,
                                                 String accNo, String transDate, String charset,FileInfo info) {

        String prov = info.getProv();
        String cur  = info.getCur();
        String trJrn= info.getTrJrn();
        String oppProv = info.getOppProv();
        String oppAccNo= info.getOppAccNo();
        String oppCur = info.getOppCur();
        String  amt= info.getAmt();

        Element root = createABCRoot4New(transCode, corpNo, opNo);
        Element cmp = JDomUtils.addChild(root, "Cmp");
        JDomUtils.addChild(cmp, "DbProv", prov);
        JDomUtils.addChild(cmp, "DbAccNo", accNo);
        JDomUtils.addChild(cmp, "DbCur", cur);//币种
        JDomUtils.addChild(cmp, "CrProv", oppProv);
        JDomUtils.addChild(cmp, "CrAccNo", oppAccNo);
        JDomUtils.addChild(cmp, "CrCur", oppCur);
        JDomUtils.addChild(cmp, "TrDate", transDate);
        JDomUtils.addChild(cmp, "JrnNo", trJrn);
        // Amt is attached to the root, not to Cmp like the other fields.
        JDomUtils.addChild(root, "Amt", amt);

        return covert2ABCMessage(root, charset);
    }


    /**
     * Every request shares this header; AuthNo and Sign are sent empty, and ReqDate and ReqTime
     * come from the local clock as yyyyMMdd and HHmmss.
     */
    public static Element createABCRoot4New(String transCode, String corpNo, String opNo) {
        Element element;
        element = new Element("ap");
        JDomUtils.addChild(element, "CCTransCode", transCode);
        JDomUtils.addChild(element, "ProductID", "ICC");
        JDomUtils.addChild(element, "ChannelType", "ERP");
        JDomUtils.addChild(element, "CorpNo", corpNo);
        JDomUtils.addChild(element, "OpNo", opNo);
        JDomUtils.addChild(element, "AuthNo", "");
        // A fresh value is drawn from Sequence on each call.
        JDomUtils.addChild(element, "ReqSeqNo", Sequence.genSequence() + "");
        JDomUtils.addChild(element, "ReqDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(element, "ReqTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
        JDomUtils.addChild(element, "Sign", "");
        return element;
    }


    /**
     * 将报文转换成农行报文格式.添加报文头信息
     */
    private static String covert2ABCMessage(Element root, String charset) {
        String xml = "";
        try {
            xml = appendABCHead(JDomUtils.root2StringWithoutXMLDeclaration(root, charset), charset);
        } catch (Exception e) {
            // Only the message is logged and the empty string is returned, so a failed build shows
            // up to callers only as an empty request.
            logger.error(e.getMessage());
        }
        return xml;
    }

    /**
     * 给报文内容加上报文头信息，包括报文长度和报文内容
     *
     * @return 加上报文头部(7位)的报文字符串
     */
    private static String appendABCHead(String str, String charset) {
        byte[] bytes = StrUtil.bytes(str, charset);
        // The length counts bytes in the target charset, not characters, so multi-byte text is
        // measured as sent; e.g. a 123-byte body gives "0123" padded with spaces to 7 characters.
        String head = StrUtil.padEnd("0" + bytes.length, 7, ' ');
        return head + str;
    }
}
