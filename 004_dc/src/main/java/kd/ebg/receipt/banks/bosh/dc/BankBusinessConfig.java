/*
 * Defines one bank-specific boolean setting that controls whether verified content is wrapped in
 * CDATA, and adds it to the generic items from the base class. The description text built here
 * explains to users that the CDATA form is the default and can be switched off if verification
 * fails. isSignHasCDATA reads the setting statically, so callers need no instance.
 */
package kd.ebg.receipt.banks.bosh.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 银行业务配置项
 */
public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Static item whose choice labels, stored values and default come from the inherited
     * trueFalseCN, trueFalseEN and defaultTrue members. Because it is static, every
     * BankBusinessConfig instance shares it.
     */
    private static final PropertyConfigItem BOSH_DC_IS_SIGN_CDATA = PropertyConfigItem.builder()
            .key("BOSH_DC_IS_SIGN_CDATA")
            .name(ResManager.loadKDString("验签内容是否包含特殊字符", "BankBusinessConfig_0","ebg-receipt-banks-bosh-dc", new Object[0]))
            .desc(ResManager.loadKDString("是否包含特殊字符:", "BankBusinessConfig_5","ebg-receipt-banks-bosh-dc", new Object[0]) + '\n'
                    + ResManager.loadKDString("1)包含特殊字符，验签时候将使用CDATA包含验签内容，这有时会导致验签失败.默认方式;", "BankBusinessConfig_6","ebg-receipt-banks-bosh-dc", new Object[0]) + '\n'
                    + ResManager.loadKDString("2)不包含特殊字符，验签的时候使用正常的xml博文.", "BankBusinessConfig_7","ebg-receipt-banks-bosh-dc", new Object[0]) + '\n'
                    + ResManager.loadKDString("默认是包含特殊字符的，如果验签失败，尝试修改这个配置", "BankBusinessConfig_4","ebg-receipt-banks-bosh-dc", new Object[0]))
            .sourceNames(trueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .build();



    @Override
    public String getBankVersionID() {
        // Must stay equal to the version ID set in BoshMetaDataImpl.metaDataInit and the "BOSH_DC"
        // literal used for backup paths.
        return "BOSH_DC";
    }

    /**
     * 集成所有配置项
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the base class's additional items and appends this bank's item, so the CDATA
        // setting is listed last.
        List<PropertyConfigItem> bankProp = super.getBankAddtionalPropertyConfigItems();
        bankProp.addAll(Lists.newArrayList(BOSH_DC_IS_SIGN_CDATA));
        return bankProp;
    }


    /**
     * 签名返回的报文时候，是否需要CDATA
     */
    public static boolean isSignHasCDATA() {
        // Returns the item's current value, so the result reflects whatever the setting holds at
        // the time of the call.
        return BOSH_DC_IS_SIGN_CDATA.getCurrentValueAsBoolean();
    }




}
