package kd.ebg.receipt.common.framework.receipt.constant;

/**
 * 配置类的类别，用作 EBConfigMarkType.configType 的取值。
 * BANKBUSINESS：银行自有的业务配置类。
 */
public enum ConfigType {
    /**
     * The only value; EBConfigBuilder reads only bankVersionID from the annotation.
     */
    BANKBUSINESS
}
