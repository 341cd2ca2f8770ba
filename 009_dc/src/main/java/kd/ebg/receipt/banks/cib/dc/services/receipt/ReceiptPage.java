/*
 * Encodes paging state as a "<page>_<flag>" tag, where flag Y means another page is expected and N
 * means stop. The first tag is "1_Y". getNextPageTag derives the following tag from a bank reply,
 * and isLastPage reads only the flag.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt;

import kd.ebg.receipt.banks.cib.dc.services.CIB_DC_Parser;
import kd.ebg.receipt.common.exception.EBServiceException;

import org.jdom.Element;

public class ReceiptPage {


    public static String getFirstPageTag() {
        String firstPageTag = "1_Y";
        return firstPageTag;
    }

    public static String getNextPageTag(String rspStr, String pageTag) throws EBServiceException {
        int currentPage = Integer.parseInt(pageTag.substring(0, pageTag.indexOf("_"))) + 1;
        Element root = CIB_DC_Parser.parseString2Root(rspStr);
        Element eb1 = root.getChild("SECURITIES_MSGSRSV1");
        Element eb = eb1.getChild("SCUSTSTMTTRNRS");
        Element status = eb.getChild("STATUS");
        String iRetCode = status.getChildTextTrim("CODE");
        // Return code 6421 ends paging without reading TRANLIST but still advances the page
        // number, e.g. "3_Y" becomes "4_N".
        if ("6421".equals(iRetCode)) {
            return new StringBuilder(String.valueOf(currentPage)).append("_N").toString();
        }

        Element stmtrs = eb.getChild("SCUSTSTMTRS");
        Element tranList = stmtrs.getChild("TRANLIST");
        // A missing MORE attribute yields null, so it ends paging like any value other than "Y".
        String more = tranList.getAttributeValue("MORE");
        if ("Y".equals(more)) {
            return new StringBuilder(String.valueOf(currentPage)).append("_Y").toString();
        }
        return new StringBuilder(String.valueOf(currentPage)).append("_N").toString();
    }

    public static boolean isLastPage(String pageStatus) throws EBServiceException {
        int underlineIndex = pageStatus.indexOf("_");
        //没有下一页
        return "N".equals(pageStatus.substring(underlineIndex + 1));
    }
}
