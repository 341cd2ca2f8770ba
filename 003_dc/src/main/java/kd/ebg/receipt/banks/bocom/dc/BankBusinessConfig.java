package kd.ebg.receipt.banks.bocom.dc;

import java.util.List;

import kd.ebg.receipt.banks.bocom.dc.constants.BOCOM_DC_Constants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * Property configuration for the BOCOM_DC version; it exposes only the additional items the base
 * class supplies.
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return BOCOM_DC_Constants.BANK_VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // No BOCOM_DC-specific items are added, so every item shown for this version comes from
        // the base class's additional list.
        return getBankAddtionalPropertyConfigItems();
    }
}
