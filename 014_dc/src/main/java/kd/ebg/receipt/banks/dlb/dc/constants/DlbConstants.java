/*
 * Holds the DLB_DC version id, its localized display name, and the separators and encoding these
 * receipt handlers share.
 */
package kd.ebg.receipt.banks.dlb.dc.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 大连银行直连电子回单接口常量类
 *
 */

public interface DlbConstants {
    String VERSION_ID = "DLB_DC";
    String VERSION_NAME = getVERSION_NAME();
    static String getVERSION_NAME()
    {
        return ResManager.loadKDString("大连银行直连版", "DlbConstants_0", "ebg-receipt-banks-dlb-dc", new Object[0]);
    }

    /**
     * Joins and splits the fields of generated receipt file names.
     */
    String RECEIPTSEPERATOR="_";
    String SEPARATOR = "\\|";//分隔符
    String ENCODING="GBK";//编码
}
