/*
 * Lists business parameter groups, each with a stored name, a localized description and a module
 * code, either "ebg" for the payment groups or "receipt" for the receipt groups. The two static
 * lookups turn a stored name into its description or its module code.
 */
package kd.ebg.receipt.common.framework.properties;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public enum BusinessPropertyConfigType {
    PAY_PARAM("pay_param", new MultiLangEnumBridge("付款参数", "BusinessPropertyConfigType_0", "ebg-receipt-common"), "ebg"),
    BIG_PAY_PARAM("big_pay_param", new MultiLangEnumBridge("大额付款参数", "BusinessPropertyConfigType_1", "ebg-receipt-common"), "ebg"),
    SYNC_PAY_PARAM("sync_pay_param", new MultiLangEnumBridge("同步参数", "BusinessPropertyConfigType_2", "ebg-receipt-common"), "ebg"),
    RECEIPT_PARAM("receipt_param", new MultiLangEnumBridge("基础参数", "BusinessPropertyConfigType_3", "ebg-receipt-common"), "receipt"),
    RECEIPT_UPLOAD_PARAM("receipt_upload_param", new MultiLangEnumBridge("文件上传参数", "BusinessPropertyConfigType_4", "ebg-receipt-common"), "receipt"),
    RECEIPT_DOWNLOAD_PARAM("receipt_download_param", new MultiLangEnumBridge("文件下载参数", "BusinessPropertyConfigType_5", "ebg-receipt-common"), "receipt"),
    RECEIPT_ALERT_PARAM("receipt_alert_param", new MultiLangEnumBridge("告警方式设置", "BusinessPropertyConfigType_6", "ebg-receipt-common"), "receipt"),
    RECEIPT_LOGGER_PARAM("receipt_logger_param", new MultiLangEnumBridge("回单日志设置", "BusinessPropertyConfigType_7", "ebg-receipt-common"), "receipt");

    private String name;
    private MultiLangEnumBridge desc;
    /**
     * Module code: the first three constants use "ebg" and the other five use "receipt".
     */
    private String type;

    BusinessPropertyConfigType(String name, MultiLangEnumBridge desc, String type) {
        this.name = name;
        this.desc = desc;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * Linear scan by exact name. No match, including a null name, gives "" instead of null, so
     * callers must test for the empty string.
     */
    public static String getDescByName(String name) {
        for (BusinessPropertyConfigType type : values()) {
            if (type.getName().equals(name)) {
                return type.getDesc();
            }
        }
        return "";
    }

    /**
     * Same scan as getDescByName but returns the module code; for example, "receipt_upload_param"
     * gives "receipt" and "pay_param" gives "ebg".
     */
    public static String getTypeByName(String name) {

        for (BusinessPropertyConfigType type : values()) {
            if (type.getName().equals(name)) {
                return type.getType();
            }
        }

        //如果没找到匹配，返回一个空串
        return "";
    }
}
