package kd.ebg.receipt.banks.zyb.dc.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Element;

/**
 * Head of the front end's {@code <Message>} requests.
 */
public class GLBPacker {

    /**
     * A new Head per request: the transaction code, the local time ("yyyy-MM-dd HH:mm:ss") and a
     * fresh 18-character journal number.
     */
    public static Element getHeadPackerData(String trsCode) {
        Element head = new Element("Head");
        JDomUtils.addChild(head, "TrsCode", trsCode);
        // LocalDateTime.now() uses the server's default time zone.
        JDomUtils.addChild(head, "ERPTrsTimestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // A new sequence is drawn on every call, so no two pages of a paged query share a journal
        // number.
        JDomUtils.addChild(head, "ERPJnlNo", Sequence.gen18Sequence());
        return head;
    }
}
