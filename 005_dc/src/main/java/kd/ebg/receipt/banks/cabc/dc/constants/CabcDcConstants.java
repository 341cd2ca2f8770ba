/*
 * Holds constants shared across this bank version: the version id, a localized display name loaded
 * once at class init, the underscore separator for receipt file names, and the GBK encoding.
 */
package kd.ebg.receipt.banks.cabc.dc.constants;

import kd.bos.dataentity.resource.ResManager;

public class CabcDcConstants {

    public static final String VERSION_ID = "CABC_DC";
    public static final String VERSION_NAME = getVersion_Name();
    public static final String RECEIPTSEPERATOR = "_";
    public static final String ENCODING = "GBK";


    private static String getVersion_Name() {
        return ResManager.loadKDString("长安银行", "CabcDcConstants_0", "ebg-receipt-banks-cabc-dc", new Object[0]);
    }

}
