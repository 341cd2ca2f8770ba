/*
 * Supplies the property configuration for the ZJRC_DC bank version; its full item list is just the
 * bank's additional property items, with nothing added.
 */
package kd.ebg.receipt.banks.zjrc.dc;

import java.util.List;

import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * 银行版本号
     *
     * @return
     */
    @Override
    public String getBankVersionID() {
        return "ZJRC_DC";
    }

    /**
     * 全部属性配置
     *
     * @return
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems();

        return bankProp;
    }
}
