/*
 * Gathers, as implicitly public static final strings, the keys of the entities this module refers
 * to. The aqap_ keys come first, followed by receipt_, schedule, license, reconciliation and log
 * keys. A constant's name does not always match its value, so search by value when tracing an
 * entity.
 */
package kd.ebg.receipt.common.model.constant;

/**
 * These are compile-time constants, so their values are inlined into callers' class files, and an
 * edited value takes effect only after those callers are recompiled.
 */
public interface EntityKey {
    /**
     * Every key from here through ENTITY_KEY_BD_PAYMENTINFO carries the aqap_ prefix.
     */
    String ENTITY_KEY_BANKLIST = "aqap_bank_list";
    String ENTITY_KEY_BANK = "aqap_bank";
    String ENTITY_KEY_BANKLOGIN = "aqap_bank_login";
    String ENTITY_KEY_BANKLOGIN_CONFIG_INH = "aqap_bank_login_inh";
    String ENTITY_KEY_BANKLOGIN_CONFIG_PAGE = "aqap_bankloginconfig_page";
    String ENTITY_KEY_BANKLOGIN_CONFIG = "aqap_bank_login_config";
    String ENTITY_KEY_BD_CERT = "aqap_bd_cert";
    String ENTITY_KEY_BANK_CURRENCY = "aqap_bank_currency";
    String ENTITY_KEY_ISO_CURRENCY = "aqap_iso_currency";
    String ENTITY_KEY_BANK_ACNT = "aqap_bank_acnt";
    String ENTITY_KEY_USER_CERT = "aqap_user_cert";
    /**
     * The name spells PLATEFORM but the value uses platform; the page key below does the same.
     */
    String ENTITY_KEY_PLATEFORM_CERT = "aqap_platform_cert";
    String ENTITY_KEY_PLATEFORM_CERT_PAGE = "aqap_platform_cert_page";
    String ENTITY_KEY_AUTH = "aqap_auth";
    String ENTITY_KEY_CERT_MANAGE = "aqap_cert_manage";
    String ENTITY_KEY_CERT_PARSE = "aqap_cert_parse";
    String ENTITY_KEY_PROXY_BANK_LOGIN = "aqap_proxy_bank_login";
    String ENTITY_KEY_PROXY_CONFIG = "aqap_proxy_config";
    String ENTITY_KEY_BANK_BUSINESS = "aqap_bank_business";
    String ENTITY_KEY_BUSINESS_PROPERTY = "aqap_business_property";
    String ENTITY_KEY_OBJECT_PROPERTIES = "aqap_object_properties";
    String ENTITY_KEY_BD_BIZ_SYS = "aqap_bd_biz_sys";
    String ENTITY_KEY_BL_TENANT = "aqap_bl_tenant";
    String ENTITY_KEY_INSTANCE_REG = "aqap_instance_reg";
    /**
     * The value is aqap_bank_acnt_detail, with a bank segment that the constant name omits.
     */
    String ENTITY_KEY_ACNT_DETAIL = "aqap_bank_acnt_detail";
    String ENTITY_KEY_BD_DETAIL = "aqap_bd_detailinfo";
    String ENTITY_KEY_DETAIL_SYNC_RECORD = "aqap_detail_sync_record";
    String ENTITY_KEY_BUSINESS_LOG = "aqap_business_log";
    String ENTITY_KEY_BUSINESS_TYPE = "aqap_business_type";
    String ENTITY_KEY_LOG_VIEW = "aqap_log_view";
    String ENTITY_KEY_BD_PAY_ROUTE = "aqap_bd_pay_route";
    String ENTITY_KEY_BD_PAYMENT_HASH = "aqap_bd_payment_hash";
    String ENTITY_KEY_BD_PAYMENT_RECORD = "aqap_bd_payment_record";
    String ENTITY_KEY_BD_PAYMENT_TRACK = "aqap_bd_payment_track";
    String ENTITY_KEY_BD_LINKPAYMENTINFO = "aqap_bd_linkpaymentinfo";
    String ENTITY_KEY_BD_PAYMENTINFO = "aqap_bd_paymentinfo";

    /**
     * From here on most values use the receipt_ prefix; the exceptions are sch_schedule, the
     * license keys, the reconciliation keys and the aqap log keys.
     */
    String ENTITY_KEY_RECEIPT_DETAIL = "receipt_detail";
    /**
     * The value is receipt_bank_business, with a bank segment that the constant name omits.
     */
    String ENTITY_KEY_RECEIPT_BUSINESS = "receipt_bank_business";
    String ENTITY_KEY_RECEIPT_BANK_LOGIN = "receipt_bank_login";
    String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "receipt_download_task"; //回单下载任务表
    /**
     * The five statistics keys share the receipt_stats_by_ prefix; their values shorten the
     * segments that the constant names spell out.
     */
    String ENTITY_KEY_RECEIPT_STATISTICS_BY_ACANDMONTH = "receipt_stats_by_ac_mon";
    String ENTITY_KEY_RECEIPT_STATISTICS_BY_ACANDDAY = "receipt_stats_by_ac_day";
    String ENTITY_KEY_RECEIPT_STATISTICS_BY_BKANDDAY = "receipt_stats_by_bk_day";
    String ENTITY_KEY_RECEIPT_STATISTICS_BY_DAY = "receipt_stats_by_day";
    String ENTITY_KEY_RECEIPT_STATISTICS_BY_BKANDMONTH = "receipt_stats_by_bk_mon";
    String ENTITY_KEY_RECEIPT_INFO = "receipt_info";// ICP签收表
    String ENTITY_KEY_RECEIPT_RESULT = "receipt_result";// 回单结果信息表
    String ENTITY_KEY_RECEIPT_JSON = "receipt_json";// ofd的json存储
    String ENTITY_KEY_RECEIPT_TASK_CREATE = "receipt_task_create";//创建任务表
    /**
     * Both match keys place bd_ after receipt_ in the value, unlike their constant names.
     */
    String ENTITY_KEY_RECEIPT_MATCH_PARAM = "receipt_bd_match_param";//匹配参数表
    String ENTITY_KEY_RECEIPT_MATCH_RULE = "receipt_bd_match_rule";//匹配规则表
    String ENTITY_KEY_RECEIPT_TASK_NEED_CREATE = "receipt_task_need_create";//任务条件表
    String ENTITY_KEY_SCH_SCHEDULE = "sch_schedule";
    String ENTITY_KEY_LICENSE_DETAIL = "aqap_license_detail";
    String ENTITY_KEY_AQAP_LICENSE_FILE = "aqap_license_file";
    /**
     * The three reconciliation keys each shorten the word differently in their values:
     * reconcilia_, reconciliation_ and reconcil_.
     */
    String ENTITY_KEY_RECONCILIATION_DOWNLOAD_TASK = "reconcilia_download_task"; //对账单下载任务表

    String ENTITY_KEY_RECONCILIATION_DOWNLOAD_DETAIL = "reconciliation_detail"; //对账单明细
    String ENTITY_KEY_RECONCIL_TASK_CREATE = "reconcil_task_create";//对账创建任务表
    /**
     * These log keys, like the license keys above, keep the aqap_ prefix although they sit among
     * the receipt keys.
     */
    String ENTITY_KEY_AQAP_NEW_LOG = "aqap_new_log";
    String ENTITY_KEY_AQAP_LOG_DETAIL = "aqap_log_detail";
    String ENTITY_KEY_AQAP_LOG_DETAIL_QUERY = "aqap_log_detail_query";

    /**
     * 回单连通性实体
     */
    String ENTITY_KEY_RECEIPT_CONNECT_MONITOR = "receipt_connect_monitor";
    /**
     * 回单连通性-监控设置
     */
    String ENTITY_KEY_RECEIPT_CONNECT_MONITOR_SETTING = "receipt_c_monitor_setting";

    /**
     * 自动核对参数&自动核对对象
     */
    String ENTITY_KEY_RECEIPT_AUTO_CHECK_SETT = "receipt_auto_check_sett";

    /**
     * 匹配缺陷实体
     */
    String ENTITY_KEY_RECEIPT_TASK_DEFECT = "receipt_task_defect";

    /**
     * 匹配缺陷统计实体
     */
    String ENTITY_KEY_RECEIPT_DEFECT_STA_BY_MON = "receipt_defect_sta_by_mon";
    /**
     * 业务流水info实体
     */
    String ENTITY_KEY_AQAP_BIZ_LOG = "aqap_biz_log";
    /**
     * 基于现金流实体修改数据流水表
     */
    String ENTITY_KEY_RECEIPT_MATCH_UPDATE = "receipt_match_update";
}
