/*
 * Supplies the property configuration for the CMB_DC bank version, keyed by
 * CmbDcConstants.VERSION_ID.
 */
package kd.ebg.receipt.banks.cmb.dc;

import java.util.List;

import kd.ebg.receipt.banks.cmb.dc.constants.CmbDcConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 银行业务相关的配置类
 *
 */
public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return CmbDcConstants.VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Nothing of this class's own is appended, so the result is exactly the inherited
        // additional-items list, and an empty one stays empty.
        List<PropertyConfigItem> itemList = getBankAddtionalPropertyConfigItems();
        return itemList;
    }

}
