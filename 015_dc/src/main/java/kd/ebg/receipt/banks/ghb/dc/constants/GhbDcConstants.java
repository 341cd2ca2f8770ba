/*
 * Holds the values shared across the GHB_DC receipt code: the version ID used for registration and
 * biz codes, a localized version name, and the underscore that separates receipt file-name fields.
 */
package kd.ebg.receipt.banks.ghb.dc.constants;

import kd.bos.dataentity.resource.ResManager;

public class GhbDcConstants {
    public static final String VERSION_ID = "GHB_DC";
    public static final String VERSION_NAME = getVERSION_NAME();
    public static final String RECEIPTSEPERATOR = "_";
    public static final String ENCODING = "GBK";

    private static String getVERSION_NAME() {
        return ResManager.loadKDString("华兴银行直连版","GhbDcConstants_0",
                "ebg-receipt-banks-ghb-dc",
                new Object[]{});
    }
}
