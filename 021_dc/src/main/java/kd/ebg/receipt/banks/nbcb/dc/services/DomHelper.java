/*
 * Wraps JDOM lookups and serialization for bank XML messages. The NotNull lookups turn a missing
 * child into a localized EBServiceException that names the tag, so callers can treat required
 * fields as present; the plain variants return null instead, and NullAsBlank maps absence to an
 * empty string. The serializers render a Document or Element as a trimmed string, with empty tags
 * written out in full.
 */
package kd.ebg.receipt.banks.nbcb.dc.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class DomHelper {

    /**
     * JDOM's getChildText returns null only when the child element is absent, so a present but
     * empty tag yields "" here rather than an exception.
     */
    public static String getChildTextNotNull(Element e, String childName) throws EBServiceException {

        String val = e.getChildText(childName);
        if (null == val)
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("返回数据中未包含子节点 <%s>,请检查返回数据是否正确",
                            "DomHelper_5", "ebg-receipt-banks-nbcb-dc", new Object[0]), childName));
        return val;
    }

    /**
     * Same check, but the caller's tips text follows the tag name in the message through the
     * positional placeholders %1$s and %2$s.
     */
    public static String getChildTextNotNull(Element e, String childName, String tips) throws EBServiceException {
        String val = e.getChildText(childName);
        if (null == val)
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("返回数据中未包含子节点 <%1$s>(%2$s),请检查返回数据是否正确",
                            "DomHelper_4", "ebg-receipt-banks-nbcb-dc", new Object[0]), childName,tips));
        return val;
    }

    /**
     * Returns null when the child is absent, so callers must check the result.
     */
    public static String getChildText(Element e, String childName) throws EBServiceException {
        String val = e.getChildText(childName);
        return val;
    }

    public static String getChildTextNullAsBlank(Element e, String childName) throws EBServiceException {
        String val = e.getChildText(childName);
        if (null == val)
            return "";
        return val;
    }

    /**
     * Looks only at direct children, not deeper descendants, and throws a service exception when
     * the child is missing.
     */
    static public Element getChildElementNotNull(Element e, String childName) throws EBServiceException {
        Element child = e.getChild(childName);
        if (null == child)
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("返回数据中未包含节点<%s>,请检查返回数据是否正确",
                            "DomHelper_6", "ebg-receipt-banks-nbcb-dc", new Object[0]), childName));
        return child;
    }

    static public Element getChildElement(Element e, String childName) throws EBServiceException {
        Element child = e.getChild(childName);
        return child;
    }

    /**
     * Compact form: an empty indent, so no indentation is added.
     */
    static public String doc2StringPlain(Document d, String encode) {
        return DomHelper.doc2String(d, encode, "", false);
    }

    /**
     * @param d      要转换成文本的Xml Document对象
     * @param encode 字符编码，如GB18030, utf8  ...
     * @param ident  缩进  系统默认""不缩进，也可填 “ ”*4 空格或 tab键
     */
    static public String doc2String(Document d, String encode, String ident, boolean nl) {
        XMLOutputter xmlOut = new XMLOutputter();
        // XMLOutputter writes this encoding name into the XML declaration; the result is still a
        // Java String, so whoever sends it must encode the bytes with the same charset.
        xmlOut.setEncoding(encode);
        xmlOut.setIndent(ident);
        // Empty elements are written as <a></a> instead of <a/>.
        xmlOut.setExpandEmptyElements(Boolean.TRUE);
        // trim drops any leading or trailing whitespace that the outputter adds around the
        // document.
        String result = xmlOut.outputString(d).trim();
        return result;
    }


    static public String element2StringPlain(Element e, String encode) {
        return DomHelper.element2String(e, encode, "", false);
    }

    /**
     * @param e      要转换成文本的Element对象(节点)
     * @param encode 字符编码，如GB18030, utf8  ...
     * @param ident  缩进  系统默认""不缩进，也可填 “ ”*4 空格或 tab键
     */
    static public String element2String(Element e, String encode, String ident, boolean nl) {
        XMLOutputter xmlOut = new XMLOutputter();
        xmlOut.setEncoding(encode);
        xmlOut.setIndent(ident);
        xmlOut.setExpandEmptyElements(Boolean.TRUE);
        String result = xmlOut.outputString(e).trim();
        return result;
    }

}
