/*
 * Supplies business-level property items for the CIB_DC bank version, tied to it by the version ID
 * that CIBDCMetaDataImpl declares.
 */
package kd.ebg.receipt.banks.cib.dc;

import java.util.List;

import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 兴业银行直联版业务级属性配置类
 */
public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return CIBDCMetaDataImpl.BANK_VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list;
        // The item list is exactly the additional items the base class returns for this version,
        // with nothing added or removed here.
        list = getBankAddtionalPropertyConfigItems();
        return list;
    }
}
