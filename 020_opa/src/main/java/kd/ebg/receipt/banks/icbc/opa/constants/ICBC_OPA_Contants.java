/*
 * Shared constants for this connector: the stored values and localized labels of the push-file
 * format option, the bank version identifier, separators and prefixes, and two date formatters. As
 * interface fields, all of them are implicitly public, static and final.
 */
package kd.ebg.receipt.banks.icbc.opa.constants;

import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public interface ICBC_OPA_Contants {
    /**
     * Stored values of the pushFileType option. The metadata class sets HEAD_OFFICE_NEW as the
     * default.
     */
    String HEAD_OFFICE_OLD = "MASTER_OLD_VERSION";
    String BEIJING_BRANCH = "BJ_VERSION";
    String HEAD_OFFICE_NEW = "MASTER_NEW_VERSION";

    String BANK_VERSION = "ICBC_OPA";

    String ICBC_CMP_OFD = "OFD";

    MultiLangEnumBridge HEAD_OFFICE_OLD_DESC = new MultiLangEnumBridge("总行旧版", "ICBC_OPA_Contants_0", "ebg-receipt-banks-icbc-opa");
    MultiLangEnumBridge BEIJING_BRANCH_DESC = new MultiLangEnumBridge("北京分行", "ICBC_OPA_Contants_1", "ebg-receipt-banks-icbc-opa");
    MultiLangEnumBridge HEAD_OFFICE_NEW_DESC = new MultiLangEnumBridge("总行新版", "ICBC_OPA_Contants_2", "ebg-receipt-banks-icbc-opa");
    /**
     * This label passes null for the resource key and module, unlike the three labels above, which
     * each name one.
     */
    MultiLangEnumBridge ICBC_CMP_OFD_DESC = new MultiLangEnumBridge("OFD",null,null);

    String SRC_NUMBER_SPLIT = "@KD";
    String REF_PREFIX = "KD_";
    String SUMMARY_SPLIT = " ";

    String ICBC_VERSION_01 = "0.0.0.1";
    String ICBC_VERSION_10 = "0.0.1.0";

    String RECEIPTNO_SEPARATOR = "-"; //回单编号分隔符

    /**
     * DateTimeFormatter is immutable, so one shared instance can serve every caller. This one
     * gives a 14-digit timestamp and DATE_FORMATTER an 8-digit date.
     */
    public DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    public DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
}
