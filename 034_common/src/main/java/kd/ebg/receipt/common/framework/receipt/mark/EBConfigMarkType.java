/*
 * Retained at runtime so EBConfigBuilder can read it from the config class.
 */
package kd.ebg.receipt.common.framework.receipt.mark;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;

/**
 * 标记一个配置类：配置类别及所属银行版本。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EBConfigMarkType {

    ConfigType configType();

    /**
     * When not empty, this selects the plugin definitions ahead of the context or login bank
     * version.
     */
    String bankVersionID();
}
