/*
 * Builds, serializes and reads JDOM trees for XML messages. The builders create a root and append
 * children to it. The serializers turn an element or a detached root into text, with or without an
 * XML declaration. string2Document and string2Root clean raw text, add a declaration if it is
 * absent and parse it with DTDs and external entities turned off. The getters read direct children
 * and attributes, and either return null, substitute an empty string or throw a service exception
 * when the node is absent.
 */
package kd.ebg.receipt.common.core.utils;

import java.io.ByteArrayInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
*  功能：解析XML
*/

public class JDomUtils {

    private static Logger logger = LoggerFactory.getLogger(JDomUtils.class);

    /**
     * 元素全称：根 (节点名称)
     */
    public static Element createRoot(String rootName) {
        Element root = new Element(rootName);
        return root;
    }

    /**
     * 元素全称：子节点
     */
    public static Element addChild(Element parent, String childName) {
        // The child has no namespace and no text; the returned element is already attached, so
        // callers can keep building under it.
        Element child = new Element(childName);
        parent.addContent(child);
        return child;
    }

    /**
     * 元素全称：子节点
     */
    public static Element addChild(Element parent, String childName, Namespace ns) {
        // The namespace is set on the child only. The getters below look up children without a
        // namespace, so they will not find this child.
        Element child = new Element(childName);
        child.setNamespace(ns);
        parent.addContent(child);
        return child;
    }

    /**
     * 元素全称：子节点
     */
    public static void addChild(Element parent, Element childName) {
        // JDOM allows an element only one parent, so passing a child that is still attached
        // elsewhere makes this call fail; detach it first.
        parent.addContent(childName);
    }

    /**
     * 元素全称：子节点 含有命名空间
     */
    public static Element addChild(Element parent, String childName, String childValue, Namespace ns) {
        Element child = new Element(childName);
        // A null value becomes empty text, which the declaration serializers write as an open and
        // close tag pair because they expand empty elements.
        child.setText(childValue == null ? "" : childValue);
        child.setNamespace(ns);
        parent.addContent(child);
        return child;
    }

    /**
     * 元素全称：子节点
     */
    public static Element addChild(Element parent, String childName, String childValue) {
        Element child = new Element(childName);
        child.setText(childValue == null ? "" : childValue);
        parent.addContent(child);
        return child;
    }

    /**
     * 元素全称：XML 根节点对象 转换为 String string (根节点对象,xml编码方式)
     */
    public static String root2StringWithoutXMLDeclaration(Element root, String encoding) {
        // Delegates with formatting off, so the outputter keeps its default settings and writes no
        // indentation.
        return root2StringWithoutXMLDeclaration(root, encoding, false);
    }

    /**
     * 将JDom根Element转换为字符串
     */
    public static String root2StringWithoutXMLDeclaration(Element root, String encoding, boolean formated) {
        // Writing an Element rather than a Document produces no XML declaration.
        XMLOutputter outputter = new XMLOutputter();
        if (formated) {
            /**
             * 格式化输出为
             * <xmlDoc>
             *     <title>my title</title>
             * </xmlDoc>
             */
            outputter.setEncoding(encoding);
            outputter.setIndent("    ");
            outputter.setExpandEmptyElements(true);
            // The indented text is parsed again through string2Root, which prepends a declaration
            // with the given encoding. The final output comes from the reparsed root, so the
            // caller's root is not changed.
            String msg = outputter.outputString(root);
            root = JDomUtils.string2Root(msg, encoding);
        }
        return outputter.outputString(root);
    }

    /**
     * ROOT 转换字符串
     */
    public static String root2String(Element root, String encoding) {
        // Produces a document string with a declaration and four-space indentation.
        return JDomUtils.root2String(root, encoding, false);
    }

    /**
     * 将JDom根Element转换为字符串
     * <?xml version="1.0" encoding="UTF-8"?>
     * <xmlDoc>
     *     <title>my title</title>
     * </xmlDoc>
     */
    private static String root2String(Element root, String encoding, boolean formated) {
        XMLOutputter outputter = new XMLOutputter();
        Document document = null;
        try {

            // A Document only accepts a root that has no parent. Detaching removes the element
            // from the caller's tree as a side effect.
            if (root.getParent() != null) {
                root.detach();
            }
            document = new Document(root);
            outputter.setEncoding(encoding);
            outputter.setIndent("    ");
            outputter.setExpandEmptyElements(true);
            String str = outputter.outputString(document);

            // Trailing breaks are stripped in two passes: first every trailing CRLF, then every
            // trailing LF, so the text ends at the closing root tag.
            while (str.endsWith("\r\n")) {
                int index = str.lastIndexOf("\r\n");
                str = str.substring(0, index);
            }

            while (str.endsWith("\n")) {
                int index = str.lastIndexOf("\n");
                str = str.substring(0, index);
            }

            return str;
        } catch (Throwable t) {
            // Any failure, including an unknown encoding name, is logged and gives null, so
            // callers must check for null.
            logger.error("root2String-error", t);
            return null;
        }
    }

    public static String xml2XmlWithOutIndentLineSeparator(String xml, String encoding) {
        // A parse failure throws a service exception, while a serialization failure returns null.
        return root2StringNoIndentLineNoSeparator(string2Root(xml, encoding), encoding);
    }

    /**
     * 将根Element转换为字符串,并去掉末尾的换行符
     */
    public static String root2StringNoIndentLineNoSeparator(Element root, String encoding) {
        XMLOutputter outputter = new XMLOutputter();
        Document document = null;
        try {
            if (root.getParent() != null) {
                root.detach();
            }
            document = new Document(root);
            outputter.setEncoding(encoding);
            // The output still uses four-space indentation and a declaration. Only trailing CRLF
            // pairs are removed, so a lone trailing LF stays.
            outputter.setIndent("    ");
            outputter.setExpandEmptyElements(true);
            String str = outputter.outputString(document);

            while (str.endsWith("\r\n")) {
                int index = str.lastIndexOf("\r\n");
                str = str.substring(0, index);
            }
            return str;
        } catch (Throwable t) {
            logger.error("root2String-error", t);
            return null;
        }
    }


    /**
     * 将XML字符串转换为JDom根Element;
     */
    public static Element string2Root(String content, String encoding) {
        // Bad input throws the service exception from string2Document; a successfully parsed
        // document always has a root, so the result is not null.
        Document document = JDomUtils.string2Document(content, encoding);

        return document.getRootElement();
    }

    /**
     * 功能描述: XML 字符串开头缺少声明时添加 version="1.0" 及指定编码的声明, 并解析为 Document
     */
    public static Document string2Document(String content, String encoding) {
        String data = content;
        // 去掉传入单据多余的字符串信息
        content = filterMsg(content);
        // 防止把多余报文当成编码
        int startPoint = content.indexOf("<?xml");
        // Example: "HEAD<?xml version="1.0"?><a/>" becomes "<?xml version="1.0"?><a/>", so text
        // before the declaration is dropped.
        if (-1 != startPoint) {
            content = content.substring(startPoint);
        }
        // 防止没有编码
        if (-1 == content.indexOf("<?xml")) {
            // The added declaration names the same encoding that getBytes uses below, so the
            // parser decodes the bytes the way they were encoded.
            content = "<?xml version=\"1.0\" encoding = \"" + encoding + "\"?>" + content;
        }
        // An unknown encoding name throws here, and the catch wraps it like a parse error.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes(encoding))) {
            SAXBuilder builder = new SAXBuilder();
            /**
             * 屏蔽 DTD 及外部实体, 防止 XXE 漏洞
             */
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Because of the first feature, a document that contains any DOCTYPE is rejected
            // outright and ends in the service exception below.
            return builder.build(bais);
        } catch (final Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("string 转换为 document 异常", "JDomUtils_0", "ebg-receipt-common", new Object[0]), e);
        }
    }

    /**
     * The "&nbsp;" entity is removed first, because XML does not define it. Every "&" that does not
     * start "amp", a predefined entity reference or a numeric character reference is then escaped,
     * so valid references such as "&lt;" or "&#38;" are kept as they are.
     */
    private static String filterMsg(String content) {
        // 过滤掉多余的字符
        // 去掉&nbsp;
        content = content.replaceAll("&nbsp;", "");
        // 要处理content里面是xml格式，但是有非法,非转译实体符的的情况。
        // 将后面不是 amp、预定义实体或数字字符引用的 "&" 符替换为 "&amp;"
        content = content.replaceAll("&(?!amp|(lt|gt|quot|apos|#\\d+|#[xX][0-9a-fA-F]+);)", "&amp;");

        // Example: "a&b&lt;c&nbsp;" first loses "&nbsp;" and then becomes "a&amp;b&lt;c".
        return content;
    }

    public static String element2StringPlain(Element element, String encoding) {
        // The result is the element's markup with the whitespace at both ends trimmed.
        return JDomUtils.element2String(element, encoding, "", true);
    }

    public static String element2String(Element element, String encoding, String ident, boolean newLine) {

        XMLOutputter localXMLOutputter = new XMLOutputter();
        // The default outputter writes no declaration and no extra indentation, and trim only
        // removes whitespace at the two ends.
        String str = localXMLOutputter.outputString(element).trim();
        return str;
    }

    /**
     * 获取 直属子节点 的值
     * <p>
     * 获取直接子节点的文本值，如果文本不存在，则抛出异常
     */
    public static String getChildTextNotNull(Element element, String childName) {
        // JDOM returns null only when no direct child of that name exists. A child that is present
        // but empty yields "", which passes the check below.
        String text = element.getChildText(childName);
        if (null == text) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("数据中未包含子节点 <%s>,请检查数据是否正确", "JDomUtils_20", "ebg-receipt-common", new Object[0]), childName));
        }
        return text;
    }

    /**
     * 获取 直属子节点 的值
     * <p>
     * 获取直接子节点的文本值，如果文本不存在，则抛出异常
     */
    public static String getChildTextNotNull(Element element, String childName, String tips) {
        String text = element.getChildText(childName);
        if (null == text) {
            // The tips text appears in parentheses after the child name in the message.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("数据中未包含子节点 <%1$s>(%2$s),请检查数据是否正确)", "JDomUtils_21", "ebg-receipt-common", new Object[0]), childName, tips));
        }
        return text;
    }

    /**
     * 获取 直属子节点 的值
     * <p>
     * 获取直接子节点的文本值，如果不存在则返回 null
     */
    public static String getChildText(Element element, String childName) {
        String text = element.getChildText(childName);
        return text;
    }

    /**
     * 获取 直属子节点 的值
     * <p>
     * 获取直接子节点的文本值，格式化了文本，如果不存在则抛出异常
     */
    public static String getChildTextTrimNotNull(Element element, String childName) {
        // Trimmed text: a child that holds only whitespace yields "" and is accepted, and only a
        // missing child throws.
        String text = element.getChildTextTrim(childName);
        if (null == text) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("数据中未包含子节点 <%s>,请检查数据是否正确", "JDomUtils_20", "ebg-receipt-common", new Object[0]), childName));
        }
        return text;
    }

    /**
     * 获取 直属子节点 的值
     * <p>
     * 获取直接子节点的文本值，格式化了文本，如果不存在则抛出异常
     */
    public static String getChildTextTrimNotNull(Element element, String childName, String tips) {
        String text = element.getChildTextTrim(childName);
        if (null == text) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("数据中未包含子节点 <%1$s>(%2$s),请检查数据是否正确", "JDomUtils_22", "ebg-receipt-common", new Object[0]), childName, tips));
        }
        return text;
    }

    /**
     * 获取 直属子节点 的值
     * <p>
     * 获取直接子节点的文本值，格式化了文本，
     */
    public static String getChildTextTrim(Element element, String childName) {
        // Returns null when the child is missing.
        String text = element.getChildTextTrim(childName);
        return text;
    }

    /**
     * 获取 直属子节点 的值
     * <p>
     * 获取直接子节点的文本值，格式化了文本，如果文本不存在，则返回空字符串
     */
    public static String getChildTextNullAsBlank(Element element, String childName) {
        // A missing child and a child holding only whitespace both end up as "".
        String text = element.getChildTextTrim(childName);

        if (null == text) {
            return "";
        }
        return text;
    }

    /**
     * 获取 属性 的值
     * <p>
     * 获取属性的值，如果文本不存在，则返回空字符串
     */
    public static String getAttributeValueNullAsBlank(Element element, String attributeName) {
        // getAttributeValue returns null only when the attribute is absent; an attribute set to ""
        // is returned as it is.
        String text = element.getAttributeValue(attributeName);

        if (null == text) {
            return "";
        }
        return text;
    }

    /**
     * 获取 属性 的值
     * <p>
     * 获取属性的值，如果文本不存在，则抛出异常
     */
    public static String getAttributeValueNotNull(Element element, String attributeName) {
        // The same null rule applies, but a missing attribute throws instead.
        String value = element.getAttributeValue(attributeName);

        if (null == value) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("数据中未包含属性<%s>,请检查数据是否正确",
                    "JDomUtils_23",
                    "ebg-receipt-common",
                    new Object[0]),
                    attributeName)
            );
        }
        return value;
    }

    /**
     * 获取 子元素
     * <p>
     * 精确指定子节点，如果不存在这样的子节点，则抛出异常
     */
    public static Element getChildElementNotNull(Element element, String childName) {
        // Only direct children without a namespace are matched, and when several share the name
        // the first one is returned.
        Element childEelement = element.getChild(childName);
        if (null == childEelement) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("数据中未包含节点<%s>,请检查数据是否正确",
                    "JDomUtils_24",
                    "ebg-receipt-common",
                    new Object[0]),
                    childName)
            );
        }
        return childEelement;
    }

    /**
     * 获取 子元素
     * <p>
     * 精确指定子节点
     */
    public static Element getChildElement(Element element, String childName) {
        // Returns null when no such child exists.
        return element.getChild(childName);
    }
}
