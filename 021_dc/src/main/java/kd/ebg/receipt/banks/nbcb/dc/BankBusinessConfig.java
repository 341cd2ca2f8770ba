/*
 * Supplies the property configuration for the NBCB_DC bank version, which
 * NbcbDcMetaDataImpl.getPropertyConfig returns; it reports the shared version ID and contributes
 * no property items, returning a fresh empty list.
 */
package kd.ebg.receipt.banks.nbcb.dc;

import static kd.ebg.receipt.banks.nbcb.dc.constants.NBCB_DC_Constants.NBCB_DC;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return NBCB_DC;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return Lists.newArrayList();
    }
}
