/*
 * Pretty-prints a message for the log with JDOM. The text is trimmed, parsed, and written back
 * with four-space indents and the given encoding in the declaration. Any parse or output failure
 * returns the original input untouched.
 */
package kd.ebg.receipt.common.framework.communication.util;

import java.io.StringReader;
import java.nio.charset.Charset;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 报文日志的 XML 美化。不是 XML 的文本（JSON、定长报文等）或解析失败时原样返回。
 */
public class XMLFormat {

    public static String formatXml(String text, Charset charset) {
        // A leading "<" after trimming is the only test for XML, and null comes back as null.
        if (text == null || !text.trim().startsWith("<")) {
            return text;
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            // Validation is off and external entities and external DTD loading are disabled, so
            // parsing a logged message does not load outside resources.
            builder.setValidation(false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = builder.build(new StringReader(text.trim()));
            Format format = Format.getPrettyFormat();
            // A null charset falls back to "UTF-8". outputString returns a Java String, so the
            // encoding only affects the declaration text.
            format.setEncoding(charset == null ? "UTF-8" : charset.name());
            format.setIndent("    ");
            return new XMLOutputter(format).outputString(document).trim();
        } catch (Exception e) {
            return text;
        }
    }
}
