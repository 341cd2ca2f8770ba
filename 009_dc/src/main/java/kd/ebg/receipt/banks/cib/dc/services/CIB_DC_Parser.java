/*
 * Turns a CIB_DC response string into its XML root element, decoded as GBK to match the charset
 * set in CIBDCMetaDataImpl.
 */
package kd.ebg.receipt.banks.cib.dc.services;

import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBServiceException;

import org.jdom.Element;

public class CIB_DC_Parser {

    public static Element parseString2Root(String rspStr) throws EBServiceException {

        String encoding = "GBK";
        Element root = JDomUtils.string2Root(rspStr, encoding);
        return root;
    }
}
