/*
 * Declares the property configuration of bank version ZSB_OPA; its configurable items are only the
 * shared additional items that the base class supplies.
 */
package kd.ebg.receipt.banks.zsb.opa;

import java.util.List;

import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 浙商银行开放平台版业务配置：只有通用的附加配置项。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "ZSB_OPA";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems();
    }
}
