/*
 * Static helpers that build the skeleton of a bank XML request. The root is a bocb2e element with
 * fixed version, security and locale attributes. The head element leaves termid, custid and cusopr
 * empty and carries a transaction ID from Packer.getTrnid(), the given transaction code and the
 * token.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message;

import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom.Element;

public class BocNetUtils {

    public final static String SRC_NUMBER_SPLIT = "-KD";

    public static Element createRoot() {
        Element b2e = new Element("bocb2e");
        b2e.setAttribute("version", "120");
        b2e.setAttribute("security", "true");
        b2e.setAttribute("locale", "zh_CN");
        return b2e;
    }

    public static Element createHead(Element root, String trncod, String token) {

        Element head = JDomExtUtils.addChild(root, "head");

        JDomExtUtils.addChild(head, "termid", "");
        JDomExtUtils.addChild(head, "trnid", Packer.getTrnid());
        JDomExtUtils.addChild(head, "custid", "");
        JDomExtUtils.addChild(head, "cusopr", "");
        JDomExtUtils.addChild(head, "trncod", trncod);
        JDomExtUtils.addChild(head, "token", token);

        return head;
    }

    /**
     * The argument order differs from createHead: token comes first here, and trncod comes first
     * there.
     */
    public static Element createRootWithHead(String token, String trncod) {

        Element root = BocNetUtils.createRoot();

        BocNetUtils.createHead(root, trncod, token);

        return root;
    }

}
