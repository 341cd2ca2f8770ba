/*
 * Holds the channel's version ID and bank ID, matching the metadata strings.
 */
package kd.ebg.receipt.banks.bocom.dc.constants;

public class BOCOM_DC_Constants {

    public final static String BANK_VERSION_ID = "BOCOM_DC";
    public final static String BANK_ID = "BOCOM";

}
