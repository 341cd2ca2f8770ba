/*
 * Reads a UTF-8 b2e0500 reply and returns its filename text. Before any other element is read,
 * Parser raises any error block in the reply as an exception.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message;

import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom.Document;
import org.jdom.Element;

public class MessageParser {
    public String parserFileName(String rsp) throws Exception {
        Document doc = JDomExtUtils.str2DocUTF8(rsp);
        Element root = doc.getRootElement();
        Parser.parserB2eError(root);

        Element trans = root.getChild("trans");
        // The reply must contain trans and trn-b2e0500-rs, because getChild returns null when
        // either is missing and the next call then fails.
        Element trn = trans.getChild("trn-b2e0500-rs");

        Element status = trn.getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");

        Element rs = JDomExtUtils.getChildElement(trn, "b2e0500-rs"); //问询获取文件列表
        String fileName = JDomExtUtils.getChildText(rs, "filename");

        return fileName;
    }
}
