/*
 * Builds UTF-8 XML request strings made of a Message root with a Head and a Body. Both builders
 * call headPack, which stamps the transaction code, the current local time and a new ERPJnlNo from
 * Sequence on every call. detailtRequest pages through an account's transactions for one day.
 * receiptRequest asks for digital receipt info for one journal number.
 */
package kd.ebg.receipt.banks.zzb.dc.service.receipt.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Document;
import org.jdom.Element;

public class RequestPack {

    public static String detailtRequest(String acNo, String transDate, String currentPage) {
        String TrsCode = "B2EActTrsQry";
        Element root = JDomExtUtils.createRoot("Message");
        JDomUtils.addChild(root, headPack(TrsCode));
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AcNo", acNo);
        // BeginDate and EndDate both take transDate, so the query always covers a single day.
        JDomUtils.addChild(body, "BeginDate", transDate);
        JDomUtils.addChild(body, "EndDate", transDate);
        // The page size is fixed at 50, and currentPage is passed through as given, so the caller
        // drives paging.
        JDomUtils.addChild(body, "PageCount", "50");
        JDomUtils.addChild(body, "PageNo", currentPage);
        // The optional filters are sent as empty strings rather than left out.
        JDomUtils.addChild(body, "PayeeAcNo", "");
        JDomUtils.addChild(body, "BeginAmount", "");
        JDomUtils.addChild(body, "EndAmount", "");
        JDomUtils.addChild(body, "SortFlg", "");
        JDomUtils.addChild(body, "DcFlag", "");
        String request = JDomUtils.doc2StrUTF8(new Document(root));
        return request;
    }

    public static String receiptRequest(String acNo, String transDate, String QueryJnlNo) {
        String TrsCode = "B2EDigitalReceiptInfoQuery";
        Element root = JDomExtUtils.createRoot("Message");
        JDomUtils.addChild(root, headPack(TrsCode));
        Element body = JDomUtils.addChild(root, "Body");
        // The List holds exactly one Map, so each request covers only one QueryJnlNo.
        Element List = JDomUtils.addChild(body, "List");
        Element Map = JDomUtils.addChild(List, "Map");
        JDomUtils.addChild(Map, "QueryJnlNo", QueryJnlNo);
        JDomUtils.addChild(Map, "AcNo", acNo);
        JDomUtils.addChild(Map, "PayeeAcNo", "");
        JDomUtils.addChild(Map, "QueryDate", transDate);
        String request = JDomUtils.doc2StrUTF8(new Document(root));
        return request;
    }

    public static Element headPack(String TrsCode) {
        String ERPJnlNo = Sequence.gen18Sequence();
        // The timestamp uses local time at seconds precision in the pattern yyyy-MM-dd HH:mm:ss.
        String ERPTrsTimestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Element head = new Element("Head");
        JDomUtils.addChild(head, "TrsCode", TrsCode);
        JDomUtils.addChild(head, "ERPTrsTimestamp", ERPTrsTimestamp);
        JDomUtils.addChild(head, "ERPJnlNo", ERPJnlNo);
        return head;
    }
}
