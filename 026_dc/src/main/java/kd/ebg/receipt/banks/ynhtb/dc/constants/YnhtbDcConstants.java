/*
 * Holds the values shared by this bank's classes: the version ID, the localized version name, the
 * file-name separator and an encoding name. VERSION_NAME is resolved once, when the class loads.
 */
package kd.ebg.receipt.banks.ynhtb.dc.constants;

import kd.bos.dataentity.resource.ResManager;

public class YnhtbDcConstants {
    public static final String VERSION_ID = "YNHTB_DC";//版本号  需要和元数据版本一致
    public static final String VERSION_NAME = getVERSION_NAME();
    /**
     * BankReceiptFetchListImpl joins the parts of each new receipt name with this separator, and
     * YnhtbDcFileParser splits names on it.
     */
    public static final String RECEIPTSEPERATOR = "_";//回单文件命名规则
    public static final String ENCODING = "GBK";//编码

    private static String getVERSION_NAME() {
        return ResManager.loadKDString("云南红塔银行直连版", "YnhtbDcConstants_0", "ebg-receipt-banks-ynhtb-dc", new Object[0]);
    }
}
