/*
 * String and integer constants shared by the ABC_DC receipt code: file operation names, business
 * result flags, receipt status values and separators.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt.constants;

public class AbcDcConstants {
    public static final String uploadFile = "uploadFile";
    public static final String downloadFile = "downloadFile";
    public static final String fetchFile = "fetchFile";

    public static final String BIZ_SUCCESS = "BIZ_SUCCESS";
    public static final String BIZ_FAIL = "BIZ_FAIL";

    public static final String RECEIPT = "receipt";

    /**
     * Receipt statuses run 0, 1 and 2, in the order created, queried and deleted.
     */
    public static final int RECEIPT_STATUS_CREATED = 0;
    public static final int RECEIPT_STATUS_QUERYED = 1;
    public static final int RECEIPT_STATUS_DELETED = 2;
    public static final String UPDATE_RECEIPT = "update_receipt";

    public static final String BANKVERSIONID = "ABC_DC";

    /**
     * SEPERATOR is a literal hyphen for joining text.
     */
    public static final String SEPERATOR = "-";

    /**
     * SEPARATOR is a regular expression for a literal pipe, escaped because an unescaped "|" means
     * alternation in String.split.
     */
    public static final String SEPARATOR = "\\|";
}
