/*
 * Provides the business property configuration for the ICBC_OPA version, identified by the shared
 * version constant. It declares no items of its own and returns only the additional items supplied
 * by the base class.
 */
package kd.ebg.receipt.banks.icbc.opa;

import java.util.List;

import kd.ebg.receipt.banks.icbc.opa.constants.ICBC_OPA_Contants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 工商银行开放平台版业务配置：只有通用的附加配置项。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return ICBC_OPA_Contants.BANK_VERSION;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems();
    }
}
