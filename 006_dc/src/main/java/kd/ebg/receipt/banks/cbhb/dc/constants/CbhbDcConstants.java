/*
 * Holds the CBHB_DC version identifier, its localized name, an underscore separator and the GBK
 * encoding as shared constants.
 */
package kd.ebg.receipt.banks.cbhb.dc.constants;

import kd.bos.dataentity.resource.ResManager;

public interface CbhbDcConstants {

    String VERSION_ID = "CBHB_DC";
    String VERSION_NAME = ResManager.loadKDString("渤海银行直联版","CbhbDcConstants_0","ebg-receipt-banks-cbhb-dc", new Object[0]);
    String RECEIPTSEPERATOR = "_";

    String ENCODING = "GBK";

}
