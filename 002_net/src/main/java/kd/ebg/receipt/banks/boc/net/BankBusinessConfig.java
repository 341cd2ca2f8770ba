/*
 * Supplies the property configuration for the BOC_NET bank version: it reports the version ID from
 * BocNetConstants and returns just the inherited additional property items as its complete item
 * list.
 */
package kd.ebg.receipt.banks.boc.net;

import java.util.List;

import kd.ebg.receipt.banks.boc.net.constants.BocNetConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return BocNetConstants.VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems();
        return list;
    }
}
