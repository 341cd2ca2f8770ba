/*
 * Shared string constants for the NBCB_DC version: version ID, charset names, bank success codes,
 * a reference prefix and field separators.
 */
package kd.ebg.receipt.banks.nbcb.dc.constants;

public class NBCB_DC_Constants {
    public static final String NBCB_DC = "NBCB_DC";
    public static final String UTF8 = "UTF-8";
    public static final String gbk = "gbk";
    public static final String gb2312 = "gb2312";
    public static final String SUCCESS_0000 = "0000";
    public static final String SUCCESS_000000 = "000000";
    public static final String REF_PREFIX = "KD@";
    /**
     * 传入字符编码
     */
    public static final String ENCODING = "UTF-8";
    /**
     * Used as a regex, this literal matches the three characters "@\|": an at sign, a backslash
     * and a pipe.
     */
    public static final String SEPARATOR = "@\\\\\\|";
    public static final String RECEIPTSEPERATOR = "_";
}
