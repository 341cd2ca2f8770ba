/*
 * Turns a bank-level error reply into an exception: when the trans element holds trn-b2eerror-rs,
 * its status and rspmsg texts are joined and thrown.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message;

import org.jdom.Element;

public class Parser {

    public static void parserB2eError(Element root) throws Exception {
        // root must have a trans child, otherwise the next getChild call throws
        // NullPointerException.
        Element trans = root.getChild("trans");
        Element trn_b2eerror_rs = trans.getChild("trn-b2eerror-rs");
        if (null != trn_b2eerror_rs) {
            String status = trn_b2eerror_rs.getChildTextTrim("status");
            String rspmsg = trn_b2eerror_rs.getChildTextTrim("rspmsg");
            throw new Exception(status + rspmsg);
        }
    }
}
