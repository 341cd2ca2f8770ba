/*
 * Supplies this bank version's property configuration. It reports the shared version ID from
 * YnhtbDcConstants and declares no bank-specific property items, returning a new empty list on
 * each call.
 */
package kd.ebg.receipt.banks.ynhtb.dc;

import java.util.List;

import kd.ebg.receipt.banks.ynhtb.dc.constants.YnhtbDcConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

import org.apache.commons.compress.utils.Lists;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return YnhtbDcConstants.VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return Lists.newArrayList();
    }
}
