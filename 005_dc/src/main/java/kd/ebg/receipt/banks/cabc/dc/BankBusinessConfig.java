/*
 * Supplies the property configuration for this bank version: it reports the shared version id and
 * returns only the additional property items provided by the base class, adding none of its own.
 */
package kd.ebg.receipt.banks.cabc.dc;

import java.util.List;

import kd.ebg.receipt.banks.cabc.dc.constants.CabcDcConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return CabcDcConstants.VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems();
        return list;
    }
}
