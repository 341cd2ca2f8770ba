package kd.ebg.receipt.common.framework.receipt.constant;

/**
 * 银行配置项的数据类型，用作 EBConfigMark.dataType 的取值。
 * OPTON（原拼写）表示从 optionValues 中选择。
 */
public enum ConfigDataType {
    TEXT,
    OPTON,
    /**
     * Values of this type are decrypted by EBConfigBuilder before they are bound.
     */
    PASSWORD,
    TEXTAREA
}
