/*
 * Holds the bank version ID and the separator that joins receipt file-name fields.
 */
package kd.ebg.receipt.banks.hxb.dc.constants;

public class HxbDcConstants {
    public static final String VERSION_ID = "HXB_DC";
    //文件后缀名之间的分隔符
    public static final String SEPERATOR = "-";
}
