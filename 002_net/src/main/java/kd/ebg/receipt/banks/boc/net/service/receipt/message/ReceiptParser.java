/*
 * Validates a b2e0500 reply and extracts the receipt file name. The text is parsed with the
 * IOUtils charset and then checked in order: an error block, a status message containing the
 * configured CONNECT_ERROR text, and any rspcod other than B001 each raise ReceiptException. Only
 * after these checks is the filename read.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.IOUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.jdom.Element;

public class ReceiptParser {

    public String parseRsp(String rspStr) {
        // requireNonNull turns a null parse result into a NullPointerException before the root is
        // used.
        Element root = Objects.requireNonNull(JDomUtils.str2Doc(rspStr, IOUtils.getCharsetName())).getRootElement();
        try {
            Parser.parserB2eError(root);
        } catch (Exception e) {
            throw new ReceiptException(e);
        }

        Element trans = root.getChild("trans");
        Element trn = trans.getChild("trn-b2e0500-rs");

        Element status = trn.getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        // The connection-error check runs before the code check, so such a reply is reported with
        // its own message instead of the generic bank error.
        if (EBGStringUtils.isNotEmpty(rspmsg) && rspmsg.contains(PropertiesConstantsUtils.getValue("CONNECT_ERROR"))) {
            throw new ReceiptException(rspmsg);
        }

        if (!"B001".equals(rspcod)) {
            // The message includes the whole response text, not only rspmsg.
            throw new ReceiptException(
                    String.format(ResManager.loadKDString("银行返回错误:%s", "ReceiptParser_1", "ebg-receipt-banks-boc-net"), rspStr));
        }

        Element rs = JDomUtils.getUnNullChildElement(trn, "b2e0500-rs");
        String fileName = JDomUtils.getUnNullChildText(rs, "filename");

        return fileName;
    }
}
