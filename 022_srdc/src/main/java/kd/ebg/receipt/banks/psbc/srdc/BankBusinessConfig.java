/*
 * Registers the business property configuration for the PSBC_SRDC bank version and declares no
 * property items of its own.
 */
package kd.ebg.receipt.banks.psbc.srdc;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "PSBC_SRDC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Returned empty, so this version exposes no configurable business properties.
        List<PropertyConfigItem> list = new ArrayList<PropertyConfigItem>(16);
        return list;
    }
}
