/** Stand-in plumbing for the banks' XML messages: reading a request and writing an answer with the JDK's DOM. */
package stubs.banks.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Elements are found by name among a parent's children; a missing parent has no children. */
public final class Xml {

    private Xml() {
    }

    /** The root element of an XML message (its encoding as the message declares it). */
    public static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /** The root element of an XML message already decoded to text. */
    public static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getDocumentElement();
    }

    /** The first child element of that name, or null. */
    public static Element child(Element parent, String name) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /** The first child element of that name; an IllegalArgumentException (缺少节点, then the name) when there is none. */
    public static Element required(Element parent, String name) {
        Element element = child(parent, name);
        if (element == null) {
            throw new IllegalArgumentException("缺少节点" + name);
        }
        return element;
    }

    /** The trimmed text of the first child element of that name, "" when there is none. */
    public static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? "" : element.getTextContent().trim();
    }

    /** The trimmed text of the first child element of that name; as {@link #required} when there is none. */
    public static String requiredText(Element parent, String name) {
        return required(parent, name).getTextContent().trim();
    }

    /** The trimmed text of the first element of that name in an XML text read as text (no parsing), "" when there is none. */
    public static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** A request field's text as a number, otherwise when it is not one. */
    public static long number(String text, long otherwise) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** A new, empty document. */
    public static Document document() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new document with a root element of that name. */
    public static Document document(String root) {
        Document document = document();
        document.appendChild(document.createElement(root));
        return document;
    }

    /** Appends a child element with the text (null = none) and returns it. */
    public static Element add(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    /** The document in the encoding, with or without the XML declaration. */
    public static byte[] toBytes(Document document, String encoding, boolean declaration) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            if (!declaration) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text escaped for XML element content (null = ""). */
    public static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
