/*
 * Supplies the business property configuration for the CBHB_DC bank version: it reports the
 * version identifier from the shared constants and declares no configurable property items,
 * returning a new empty list on each call.
 */
package kd.ebg.receipt.banks.cbhb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.receipt.banks.cbhb.dc.constants.CbhbDcConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return CbhbDcConstants.VERSION_ID;
    }


    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = Lists.newArrayList();

        return list;
    }
}
