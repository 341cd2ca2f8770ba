/*
 * Supplies the property configuration for the GHB_DC bank version. It reports the version ID from
 * the shared constants and exposes only the additional property items that the base class
 * provides.
 */
package kd.ebg.receipt.banks.ghb.dc;

import java.util.List;

import kd.ebg.receipt.banks.ghb.dc.constants.GhbDcConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return GhbDcConstants.VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems();
        return list;
    }
}
