/*
 * Option values and localized labels used by receipt configuration properties: how receipts are
 * fetched, notification channels, yes/no and on/off switches, receipt format, business names and
 * property keys. Each MultiLangEnumBridge pairs a default Chinese label with a resource key in the
 * "ebg-receipt-common" project. SelectValueAndNameEnum refers to nine of these labels. Fields in
 * an interface are implicitly public, static and final, so the modifiers written here change
 * nothing.
 */
package kd.ebg.receipt.common.constant;

public interface PropertiesOptions {

    /**
     * 远程 sftp
     */
    public static final MultiLangEnumBridge REMOTE_SFTP_ACHIEVE_NAME = new MultiLangEnumBridge("远程SFTP获取", "PropertiesOptions_0", "ebg-receipt-common");
    /**
     * Stored value for the remote SFTP option; the label above is its display text.
     */
    public static final String REMOTE_SFTP_ACHIEVE = "sftp";

    /**
     * 前置机代理
     */
    public static final MultiLangEnumBridge FRONT_PROXY_NAME = new MultiLangEnumBridge("前置机代理获取", "PropertiesOptions_1", "ebg-receipt-common");
    /**
     * Stored value for the front-end proxy option. It differs from the enum name FRONT that
     * SelectValueAndNameEnum uses.
     */
    public static final String FRONT_PROXY = "bank_login";


    /**
     * Channel values whose labels are MOBILE_DESC and EMAIL_DESC below.
     */
    public static final String MOBILE = "mobile";
    public static final String EMAIL = "email";

    public static final MultiLangEnumBridge MOBILE_DESC = new MultiLangEnumBridge("手机短信", "PropertiesOptions_2", "ebg-receipt-common");
    public static final MultiLangEnumBridge EMAIL_DESC = new MultiLangEnumBridge("邮箱", "PropertiesOptions_3", "ebg-receipt-common");

    /**
     * 是
     */
    public static final MultiLangEnumBridge YES_NAME = new MultiLangEnumBridge("是", "PropertiesOptions_4", "ebg-receipt-common");

    /**
     * 否
     */
    public static final MultiLangEnumBridge NO_NAME = new MultiLangEnumBridge("否", "PropertiesOptions_5", "ebg-receipt-common");

    /**
     * Switch values are the strings "true" and "false", so Boolean.parseBoolean can read them.
     * Their labels are YES_NAME and NO_NAME.
     */
    public static final String YES = "true";
    public static final String NO = "false";


    /**
     * 关闭
     */
    public static final MultiLangEnumBridge OFF_NAME = new MultiLangEnumBridge("关闭", "PropertiesOptions_6", "ebg-receipt-common");

    /**
     * 开启
     */
    public static final MultiLangEnumBridge ON_NAME = new MultiLangEnumBridge("开启", "PropertiesOptions_7", "ebg-receipt-common");


    /**
     * Lower-case values for the OFF_NAME and ON_NAME labels. SelectValueAndNameEnum.getEnumByName
     * resolves them by upper-casing them.
     */
    public static final String OFF = "off";
    public static final String ON = "on";

    /**
     * Property key for the receipt format. FILE and XML are the two format strings declared next
     * to it.
     */
    public static final String RECEIPT_FORMAT = "RECEIPT_FORMAT";

    public static final String FILE = "FILE";
    public static final String XML = "XML";

    /**
     * Business names. The string "balanceReconciliationQuery" also appears again as
     * BALANCE_RECONCILIATION_QUERY further down.
     */
    public static final String RECEIPT_BIZ_NAME = "receipt";

    public static final String RECEIPT_QUERY_BIZ_NAME = "queryReceipt";

    public static final String RECONCILIATION_BIZ_NAME = "reconciliation";

    public static final String BALANCE_RECONCILIATION_QUERY_BIZ_NAME = "balanceReconciliationQuery";


    public static final String BALANCE_RECONCILIATION_BIZ_NAME = "balanceReconciliation";


    /**
     * 回单的上传方式名称
     */
    public static final MultiLangEnumBridge UPLOAD_WAY_CANGQIONG = new MultiLangEnumBridge("苍穹文件服务", "PropertiesOptions_8", "ebg-receipt-common");
    /**
     * Only labels are declared for the upload ways; this interface has no matching value
     * constants.
     */
    public static final MultiLangEnumBridge UPLOAD_WAY_KINGDEE_CLOUD = new MultiLangEnumBridge("金蝶云盘", "PropertiesOptions_9", "ebg-receipt-common");



    /**
     * Property keys. BALANCE_RECONCILIATION has the value "banlanceReconciliate", which differs
     * from BALANCE_RECONCILIATION_BIZ_NAME, so the two strings cannot be swapped.
     */
    public static final String IS_RECEIPT_CHECK = "IS_RECEIPT_CHECK";
    public static final String IS_AUTO_RETRY_DOWNLOAD = "IS_AUTO_RETRY_DOWNLOAD";
    public static final String IS_SUPPORT_RECONCILIATION = "isSupportReconciliation";
    public static final String SYSTEM_RECEIPT_API = "SYSTEM_RECEIPT_API";
    public static final String BALANCE_RECONCILIATION = "banlanceReconciliate";
    public static final String BALANCE_RECONCILIATION_QUERY = "balanceReconciliationQuery";
    public static final String BALANCE_RECONCILIATION_QUERYPAGE = "balanceReconciliationQueryPage";


    /**
     * Labels for a print filter: all, printed and unprinted.
     */
    public static final MultiLangEnumBridge ALL_NAME = new MultiLangEnumBridge("全部", "PropertiesOptions_10", "ebg-receipt-common");
    public static final MultiLangEnumBridge PRINT_NAME = new MultiLangEnumBridge("已打印", "PropertiesOptions_11", "ebg-receipt-common");
    public static final MultiLangEnumBridge UNPRINT_NAME = new MultiLangEnumBridge("未打印", "PropertiesOptions_12", "ebg-receipt-common");

}
