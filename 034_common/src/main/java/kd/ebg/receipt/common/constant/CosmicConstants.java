/*
 * Shared constants for audit and enable state values, bank login config types, match-rule markers,
 * archive file extensions and the keys of the default match rules.
 */
package kd.ebg.receipt.common.constant;

public interface CosmicConstants {

    /**
     * 审核状态 值
     */
    String STATUS_AUDITED = "C";


    /**
     * 启用状态 值
     */
    String ENABLE_ENABLE = "1";
    String ENABLE_DISABLE = "0";

    /**
     * 银企联配置 类型 值
     */
    String BANK_LOGIN_CONFIG_TYPE_MASTER = "0";
    String BANK_LOGIN_CONFIG_TYPE_EXCLUSIVE = "1";


    String emptySplit = " ";

    /**
     * 字段值为空的匹配规则
     */
    String MATCH_EMPTY = "e";


    /**
     * 匹配结果字符连接符
     */
    char MATCH_APPEND_CHAR = '-';


    /**
     * Each extension includes its leading dot, so it can be compared directly with the end of a
     * file name.
     */
    String ZIP = ".zip";
    String RAR = ".rar";
    String GZ = ".gz";

    /**
     * 回单的默认匹配规则 标识
     */
    String RECEIPT_RULE_DEFAULT_KEY = "receipt_default";

    String TRADE_RULE_DEFAULT_KEY = "trade_default";


    /**
     * Field names used as parameters of the default match rule: six keys, from account number to
     * serial number.
     */
    static final String[] DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY = new String[]{"accNo", "oppAccNo",
            "transDate", "Amount", "cdFlag", "serialNo"};


}
