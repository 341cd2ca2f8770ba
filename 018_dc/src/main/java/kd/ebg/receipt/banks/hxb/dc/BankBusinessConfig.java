/*
 * Supplies the property configuration for the HXB_DC bank version: it reports the version ID from
 * HxbDcConstants and returns only the additional property items that the BankPropertyConfig base
 * class provides.
 */
package kd.ebg.receipt.banks.hxb.dc;

import java.util.List;

import kd.ebg.receipt.banks.hxb.dc.constants.HxbDcConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return HxbDcConstants.VERSION_ID;
    }
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {

        List<PropertyConfigItem>  otherProperties = getBankAddtionalPropertyConfigItems();
        return otherProperties;
    }
}
