/*
 * Builds the statement query XML for one account, date range and page. It puts ACCTFROM and
 * INCTRAN under a fresh TRNUID transaction inside the standard head message, then serializes the
 * result in the request context's charset.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt;

import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.banks.cib.dc.services.CIB_DC_Packer;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

import org.jdom.Element;

public class ReceiptPacker {

    public static String pack(ReceiptRequest request, String pageTag) {
        Element cms = CIB_DC_Packer.buildHeadMessage();
        Element msgsv = JDomUtils.addChild(cms, "SECURITIES_MSGSRQV1");

        Element stmt1 = JDomUtils.addChild(msgsv, "SCUSTSTMTTRNRQ");
        JDomUtils.addChild(stmt1, "TRNUID", Sequence.gen18Sequence());
        Element stmt = JDomUtils.addChild(stmt1, "SCUSTSTMTRQ");
        Element acct = JDomUtils.addChild(stmt, "ACCTFROM");
        JDomUtils.addChild(acct, "ACCTID", request.getAccNo());
        Element inctran = JDomUtils.addChild(stmt, "INCTRAN");
        // Both dates are sent as yyyy-MM-dd; a null start or end date throws here.
        JDomUtils.addChild(inctran, "DTSTART", request.getStartDate()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(inctran, "DTEND", request.getEndDate()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        // Takes the page number before the underscore, e.g. tag "2_Y" sends PAGE 2; a tag without
        // an underscore throws.
        String pageNo = pageTag.substring(0, pageTag.indexOf("_"));
        JDomUtils.addChild(inctran, "PAGE", pageNo);

        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(cms, encoding);
    }
}
