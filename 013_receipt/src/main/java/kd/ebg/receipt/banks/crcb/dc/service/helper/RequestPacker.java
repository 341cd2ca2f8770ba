/*
 * Builds the two CRCB_DC request messages in the order they are used. packReceiptQueryMessage
 * pages through the receipt list of one account and day. packReceiptCreateMessage asks for the
 * file of one row returned by that list. Both use buildHead, which stamps the transaction code, a
 * new serial number and the current local date and time.
 */
package kd.ebg.receipt.banks.crcb.dc.service.helper;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

import org.jdom.Element;

/**
 * 重庆农商行回单报文组装，UTF-8 XML：
 * {@code <Message><Head><TxCode/><ReqSeqNo/><ReqDate>yyyyMMdd</ReqDate><ReqTime>HHmmss</ReqTime></Head><Body>...</Body></Message>}
 */
public class RequestPacker {

    public static final String CHARSET = "UTF-8";

    /**
     * 每页查询条数
     */
    public static final int PAGE_SIZE = 100;

    /**
     * CL0146 电子回单列表查询：账号、起止日期（同一交易日）、起始位置、查询条数
     */
    public static String packReceiptQueryMessage(String accNo, LocalDate transDate, int startIndex) {
        Element root = buildHead("CL0146");
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AcctNo", accNo);
        // Start and end dates are the same day, so each message covers a single transaction date.
        JDomUtils.addChild(body, "StartDate", LocalDateUtil.formatDate(transDate));
        JDomUtils.addChild(body, "EndDate", LocalDateUtil.formatDate(transDate));
        // The caller chooses startIndex, while the page length is always PAGE_SIZE, which is 100.
        JDomUtils.addChild(body, "StartIndex", String.valueOf(startIndex));
        JDomUtils.addChild(body, "QueryNum", String.valueOf(PAGE_SIZE));
        return JDomUtils.root2String(root, CHARSET);
    }

    /**
     * CL0147 回单生成（查询回单文件名称）：rowJson 为 CL0146 返回的一条回单记录
     */
    public static String packReceiptCreateMessage(String accNo, LocalDate transDate, String rowJson) {
        // Only unionSeqNo is read from the row JSON; the other fields that ResponseParser puts
        // there are ignored.
        JSONObject row = JSONObject.parseObject(rowJson);
        Element root = buildHead("CL0147");
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AcctNo", accNo);
        JDomUtils.addChild(body, "TxnDate", LocalDateUtil.formatDate(transDate));
        JDomUtils.addChild(body, "unionSeqNo", row.getString("unionSeqNo"));
        return JDomUtils.root2String(root, CHARSET);
    }

    private static Element buildHead(String txCode) {
        Element root = JDomUtils.createRoot("Message");
        Element head = JDomUtils.addChild(root, "Head");
        // One now() feeds both fields, so the date and time come from the same instant even near
        // midnight.
        LocalDateTime now = LocalDateTime.now();
        JDomUtils.addChild(head, "TxCode", txCode);
        // Each message gets a new serial number.
        JDomUtils.addChild(head, "ReqSeqNo", Sequence.gen18Sequence());
        JDomUtils.addChild(head, "ReqDate", LocalDateUtil.formatDate(now, "yyyyMMdd"));
        JDomUtils.addChild(head, "ReqTime", LocalDateUtil.formatDate(now, "HHmmss"));
        return root;
    }
}
