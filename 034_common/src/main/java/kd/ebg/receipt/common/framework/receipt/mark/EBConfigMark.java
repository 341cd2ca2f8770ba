/*
 * Retained at runtime and read by EBConfigBuilder on each marked non-static field, including
 * inherited ones.
 */
package kd.ebg.receipt.common.framework.receipt.mark;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;

/**
 * 标记配置类中的一个配置字段。name 为配置键，为空时取字段名；
 * 取不到配置值时使用 defaultValue。readonly 是字符串（"true" 表示只读）。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EBConfigMark {

    String name() default "";

    String configName() default "";

    ConfigDataType dataType() default ConfigDataType.TEXT;

    String defaultValue() default "";

    String desc() default "";

    boolean required() default false;

    String[] optionValues() default {};

    /**
     * EBConfigBuilder compares this with "true" ignoring case; a match skips the stored value but
     * still lets the defaults apply.
     */
    String readonly() default "";

    String returnTip() default "";
}
