/*
 * Property configuration for CRCB_DC with no bank-specific items: the full item list is exactly
 * the shared additional items that the base class supplies.
 */
package kd.ebg.receipt.banks.crcb.dc;

import java.util.List;

import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 重庆农商行直联版业务配置：只有通用的附加配置项。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "CRCB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems();
    }
}
