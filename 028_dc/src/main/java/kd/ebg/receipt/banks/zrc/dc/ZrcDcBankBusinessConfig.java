/*
 * Supplies the property configuration for bank version ZRC_DC by returning the inherited
 * additional property items, unchanged, as the complete item list.
 */
package kd.ebg.receipt.banks.zrc.dc;

import java.util.List;

import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class ZrcDcBankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "ZRC_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {

        // Nothing is added or filtered, so this version exposes exactly what
        // getBankAddtionalPropertyConfigItems returns.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems();

        return list;
    }
}
