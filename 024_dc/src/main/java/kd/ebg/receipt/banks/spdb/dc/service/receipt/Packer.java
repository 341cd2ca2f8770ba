/*
 * Builds the head and body of the file-transaction messages as separate JDOM elements that callers
 * combine. Each head call draws a new packet id and stamps the current local time, so a head
 * should not be reused across messages.
 */
package kd.ebg.receipt.banks.spdb.dc.service.receipt;

import java.time.LocalDateTime;

import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

import org.jdom.Element;

/**
 * 浦发银行文件交易报文：
 * {@code <head><transCode/><signFlag>1</signFlag><masterID/><packetID/><timeStamp>yyyy-MM-dd HH:mm:ss</timeStamp></head>}，
 * 报文体（签名原文） WJ01 {@code <body><acctNo/><queryDate>yyyyMMdd</queryDate></body>}，WJ12 另加 {@code <recNo/>}。
 */
public class Packer {

    public static Element buildHeadMessage(String txCode) {
        Element head = new Element("head");
        JDomUtils.addChild(head, "transCode", txCode);
        JDomUtils.addChild(head, "signFlag", "1");
        // masterID is read from the bank parameter masterId of the current request context, so a
        // context must be in place before this call.
        JDomUtils.addChild(head, "masterID", RequestContextUtils.getBankParameterValue("masterId"));
        // A fresh sequence value for each head gives every message its own packetID.
        JDomUtils.addChild(head, "packetID", Sequence.gen16Sequence());
        JDomUtils.addChild(head, "timeStamp", LocalDateUtil.formatDate(LocalDateTime.now(), "yyyy-MM-dd HH:mm:ss"));
        return head;
    }

    public static Element buildWJ01Body(String accNo, String dateStr) {
        Element body = new Element("body");
        JDomUtils.addChild(body, "acctNo", accNo);
        JDomUtils.addChild(body, "queryDate", dateStr);
        return body;
    }

    /**
     * Reuses the WJ01 body, so acctNo and queryDate come before recNo.
     */
    public static Element buildWJ12Body(String accNo, String dateStr, String recNo) {
        Element body = buildWJ01Body(accNo, dateStr);
        JDomUtils.addChild(body, "recNo", recNo);
        return body;
    }
}
