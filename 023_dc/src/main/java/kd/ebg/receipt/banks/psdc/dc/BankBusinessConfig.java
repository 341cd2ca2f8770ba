package kd.ebg.receipt.banks.psdc.dc;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * Property configuration for the PSBC_DC bank version; it declares no bank-specific property
 * items.
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "PSBC_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return new ArrayList<PropertyConfigItem>(16);
    }
}
