/*
 * Serializes JDOM trees to strings, parses strings back into documents, and offers lookups that
 * throw instead of returning null. The serializers share one XMLOutputter setup: the given
 * encoding, a four-space indent, and empty elements written as start and end tags; the document
 * variants also strip trailing line breaks. There are two parse paths. str2Doc cuts the text at
 * its first "<?" and parses it as given. string2Document first runs filterMsg and refuses DOCTYPE
 * declarations. Both encode the string with the named charset, so a declaration they add names the
 * same charset as the bytes.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.ByteArrayInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDomUtils {
    private static Logger logger = LoggerFactory.getLogger(JDomUtils.class);

    /**
     * Throws a RuntimeException naming both the parent and the child when the parent has no direct
     * child of that name. When several children match, the first one is returned.
     */
    public static Element getUnNullChildElement(Element parent, String childName) {
        Element child = parent.getChild(childName);
        if (child != null) {
            return child;
        }
        throw new RuntimeException(String.format(ResManager.loadKDString("节点<%s", "JDomUtils_15", "ebg-receipt-common", new Object[0]), parent.getName()) + String.format(ResManager.loadKDString(">下未包含节点<%s>", "JDomUtils_16", "ebg-receipt-common", new Object[0]), childName));
    }

    public static String getUnNullTextTrim(Element parent) {
        String child = parent.getTextTrim();
        if (child != null) {
            return child;
        }
        throw new RuntimeException(String.format(ResManager.loadKDString("节点<%s>下未包含TEXT节点", "JDomUtils_17", "ebg-receipt-common", new Object[0]), parent.getName()));
    }

    /**
     * JDOM gives null only when the child is absent, so a child that is present but empty returns
     * "" rather than throwing.
     */
    public static String getUnNullChildText(Element parent, String childName) {
        String childText = parent.getChildText(childName);
        if (childText != null) {
            return childText;
        }
        throw new RuntimeException(String.format(ResManager.loadKDString("节点<%s", "JDomUtils_15", "ebg-receipt-common", new Object[0]), parent.getName()) + String.format(ResManager.loadKDString(">下子节点<%s>的Text值为NULL.", "JDomUtils_18", "ebg-receipt-common", new Object[0]), childName));
    }

    public static String getUnNullChildTextTrim(Element parent, String childName) {
        return getUnNullChildText(parent, childName).trim();
    }

    public static Element createRoot(String rootName) {
        Element root = new Element(rootName);
        return root;
    }

    public static Element addChild(Element parent, String childName) {
        Element child = new Element(childName);
        parent.addContent(child);
        return child;
    }

    public static void addChild(Element parent, Element childElement) {
        parent.addContent(childElement);
    }

    /**
     * A null value is stored as "", so the child always exists and, with expanded empty elements,
     * serializes as <name></name>.
     */
    public static Element addChild(Element parent, String childName, String childValue) {
        Element child = new Element(childName);
        child.setText(childValue == null ? "" : childValue);
        parent.addContent(child);
        return child;
    }


    /**
     * With newlines false the line separator is "", so the whole element comes out on one line.
     * The result is a Java String, so the encoding only labels it; callers turning it into bytes
     * need the same charset.
     */
    public static String e2Str(Element element, String indent, String encoding, boolean newlines) {
        String newLineString = "";
        if (newlines) {
            newLineString = "\n";
        }
        XMLOutputter outputter = new XMLOutputter();
        outputter.setEncoding(encoding);
        outputter.setIndent(indent);
        outputter.setLineSeparator(newLineString);
        outputter.setExpandEmptyElements(true);
        return outputter.outputString(element);
    }

    public static String e2StrGBK(Element element) {
        return e2Str(element, "    ", "GBK", true);
    }

    public static String e2StrUTF8(Element element) {
        return e2Str(element, "    ", "UTF-8", true);
    }

    /**
     * Uses the same outputter settings as e2Str but writes a whole document, then trims trailing
     * line breaks. It removes trailing "\r\n" runs first and then trailing "\n" runs, so
     * "...</r>\n\n" becomes "...</r>".
     */
    public static String doc2Str(Document document, String indent, String encoding, boolean newlines) {
        XMLOutputter outputter = new XMLOutputter();
        String newLineString = "";
        if (newlines) {
            newLineString = "\n";
        }
        outputter.setEncoding(encoding);
        outputter.setIndent(indent);
        outputter.setLineSeparator(newLineString);
        outputter.setExpandEmptyElements(true);
        String result = outputter.outputString(document);
        while (result.endsWith("\r\n")) {
            int lastIndex = result.lastIndexOf("\r\n");
            result = result.substring(0, lastIndex);
        }
        while (result.endsWith("\n")) {
            int lastIndex = result.lastIndexOf("\n");
            result = result.substring(0, lastIndex);
        }
        return result;
    }

    public static String doc2StrGBK(Document document) {
        return doc2Str(document, "    ", "GBK", true);
    }

    public static String doc2StrGB2312(Document document) {
        return doc2Str(document, "    ", "GB2312", true);
    }

    public static String doc2StrGB18030(Document document) {
        String content = doc2Str(document, "    ", "GB18030", true);
        return content;
    }

    public static String doc2StrUTF8(Document document) {
        return doc2Str(document, "    ", "UTF-8", true);
    }

    /**
     * Returns null for null input. Anything before the first "<?" is dropped, so "abc<?xml
     * ...?><r/>" keeps "<?xml ...?><r/>". If there is no "<?" at all, a declaration naming the
     * encoding is prepended. Any failure, including an unknown charset name, is rethrown as a
     * RuntimeException that carries the cause.
     */
    public static Document str2Doc(String content, String encoding) {
        try {
            if (content == null) {
                return null;
            }
            if (-1 != content.indexOf("<?")) {
                content = content.substring(content.indexOf("<?"));
            }
            if (-1 == content.indexOf("<?")) {
                content = "<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>\n" + content;
            }


            SAXBuilder builder = new SAXBuilder();
            // no external entities or DTDs are loaded
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes(encoding));
            Document document = builder.build(bais);
            return document;
        } catch (Exception e) {
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("将String转化为document对象出现异常,原因:%s", "JDomUtils_19", "ebg-receipt-common", new Object[0]), e.getMessage()), e);
        }
    }

    public static String root2StringWithoutXMLDeclaration(Element root, String encoding) {
        return root2StringWithoutXMLDeclaration(root, encoding, false);
    }


    public static String root2String(Element root, String encoding) {
        return root2String(root, encoding, false);
    }

    /**
     * Detaches root from any current parent, because a JDOM Document cannot adopt an element that
     * already has one. As a result, the caller's element is removed from its original tree. Any
     * Throwable is logged and returns null, so callers must check for null.
     */
    private static String root2String(Element root, String encoding, boolean formated) {
        XMLOutputter outputter = new XMLOutputter();
        Document document = null;
        try {
            if (root.getParent() != null) {
                root.detach();
            }
            document = new Document(root);
            outputter.setEncoding(encoding);
            outputter.setIndent("    ");
            outputter.setExpandEmptyElements(true);
            String result = outputter.outputString(document);
            while (result.endsWith("\r\n")) {
                int lastIndex = result.lastIndexOf("\r\n");
                result = result.substring(0, lastIndex);
            }
            while (result.endsWith("\n")) {
                int lastIndex = result.lastIndexOf("\n");
                result = result.substring(0, lastIndex);
            }
            return result;
        } catch (Throwable t) {
            logger.error("root2String-error", t);
        }
        return null;
    }

    /**
     * With formated false, the element goes through a default outputter. With formated true, it is
     * first written with indentation, then reparsed through string2Root, which also applies
     * filterMsg. The new root is then written by the same indenting outputter. Element output
     * carries no XML declaration.
     */
    public static String root2StringWithoutXMLDeclaration(Element root, String encoding, boolean formated) {
        XMLOutputter outputter = new XMLOutputter();
        if (formated) {
            outputter.setEncoding(encoding);
            outputter.setIndent("    ");
            outputter.setExpandEmptyElements(true);
            String msg = outputter.outputString(root);
            root = string2Root(msg, encoding);
        }
        return outputter.outputString(root);
    }

    public static Element string2Root(String content, String encoding) {
        Document document = string2Document(content, encoding);
        return document.getRootElement();
    }

    /**
     * Unlike str2Doc, this path runs filterMsg first and looks for "<?xml" rather than "<?". Null
     * content fails inside filterMsg, before the try, as a NullPointerException. A DOCTYPE makes
     * the parse fail and surfaces as a service exception. The byte stream is closed by
     * try-with-resources.
     */
    private static Document string2Document(String content, String encoding) {
        String data = content;
        content = filterMsg(content);
        int startPoint = content.indexOf("<?xml");
        if (-1 != startPoint) {
            content = content.substring(startPoint);
        }

        if (-1 == content.indexOf("<?xml")) {
            content = "<?xml version=\"1.0\" encoding = \"" + encoding + "\"?>" + content;
        }


        try (ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes(encoding))) {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = builder.build(bais);

            return document;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("string 转换为 document 异常", "JDomUtils_0", "ebg-receipt-common", new Object[0]), e);
        }
    }

    /**
     * "&nbsp;" is removed first; otherwise the next step would turn it into "&amp;nbsp;". After
     * that, each & that does not start "amp" or a named, decimal or hex reference ending in ";" is
     * escaped. For example, "R&D" becomes "R&amp;D", while "&lt;", "&#38;" and "&#x26;" are left
     * unchanged.
     */
    private static String filterMsg(String content) {
        content = content.replaceAll("&nbsp;", "");
        content = content.replaceAll("&(?!amp|(lt|gt|quot|apos|#\\d+|#[xX][0-9a-fA-F]+);)", "&amp;");
        return content;
    }

    public static Document str2DocGBK(String content) {
        return str2Doc(content, "GBK");
    }

    public static Document str2DocUTF8(String content) {
        return str2Doc(content, "UTF-8");
    }

    /**
     * Behaves like root2String, including detaching root and returning null on any Throwable. The
     * difference is that only trailing "\r\n" runs are stripped, so a final lone "\n" stays.
     */
    public static String root2StringNoIndentLineNoSeparator(Element root, String encoding) throws java.lang.Exception {
        XMLOutputter outputter = new XMLOutputter();
        Document document = null;
        try {
            if (root.getParent() != null) {
                root.detach();
            }
            document = new Document(root);
            outputter.setEncoding(encoding);
            outputter.setIndent("    ");
            outputter.setExpandEmptyElements(true);
            String result = outputter.outputString(document);
            while (result.endsWith("\r\n")) {
                int lastIndex = result.lastIndexOf("\r\n");
                result = result.substring(0, lastIndex);
            }
            return result;
        } catch (Throwable t) {
            logger.error("root2String-error", t);
        }
        return null;
    }
}
