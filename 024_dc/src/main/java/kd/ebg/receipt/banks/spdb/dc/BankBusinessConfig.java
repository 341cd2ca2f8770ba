/*
 * Binds the SPDB_DC bank version to the framework's property configuration. It offers only the
 * shared additional items that the base class builds and adds no items of its own.
 */
package kd.ebg.receipt.banks.spdb.dc;

import java.util.List;

import kd.ebg.receipt.banks.spdb.dc.constants.SpdbDcConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 浦发银行直联版业务配置：只有通用的附加配置项。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Taken from SpdbDcConstants, so this id always matches the one the other SPDB_DC classes use.
     */
    @Override
    public String getBankVersionID() {
        return SpdbDcConstants.VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems();
    }
}
