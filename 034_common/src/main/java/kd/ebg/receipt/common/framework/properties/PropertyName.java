package kd.ebg.receipt.common.framework.properties;

/**
 * 参数配置的对象名；name() 即 ObjectProperties 中保存的 objectName。
 */
public enum PropertyName {
    /**
     * Its name() is stored as the objectName, so renaming it hides values already saved.
     */
    BANK_BUSINESS
}
