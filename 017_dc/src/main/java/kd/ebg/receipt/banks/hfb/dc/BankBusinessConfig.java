/*
 * Declares the business-property options for bank version "HFB_DC". It builds two required items
 * once, as static constants: whether online-banking authorization is needed, and the account
 * category. On each request it lists them first, then appends the additional items supplied by the
 * parent class. The config's display name and description come from localized resources.
 */
package kd.ebg.receipt.banks.hfb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return "HFB_DC";
    }



    /**
     * Choices pair with sourceNames by position, so "0" is shown as not needed and "1" as needed.
     * The default "0" therefore preselects not needed, and mustInput(true) keeps the field from
     * being left empty.
     */
    private static final PropertyConfigItem HFB_DC_AUTHER = PropertyConfigItem
            .builder()
            .key("HFB_DC_AUTHER")
            .name(ResManager.loadKDString("是否需要企业网银授权", "BankBusinessConfig_0", "ebg-receipt-banks-hfb-dc"))
            .desc(ResManager.loadKDString("是否需要企业网银授权", "BankBusinessConfig_0", "ebg-receipt-banks-hfb-dc") + "\n" +
                    ResManager.loadKDString("1：不需要,直接支付 （默认方式）", "BankBusinessConfig_11", "ebg-receipt-banks-hfb-dc") + "\n" +
                    ResManager.loadKDString("2：需要网银授权支付", "BankBusinessConfig_3", "ebg-receipt-banks-hfb-dc"))
            .sourceNames(Lists.newArrayList(
                    ResManager.loadKDString("不需要", "BankBusinessConfig_4", "ebg-receipt-banks-hfb-dc"),
                    ResManager.loadKDString("需要", "BankBusinessConfig_5", "ebg-receipt-banks-hfb-dc")
            ))
            .sourceValues(
                    Lists.newArrayList("0", "1")
            )
            .defaultValues(Lists.newArrayList("0"))
            .mustInput(true)
            .build();


    /**
     * Only one category, "normal", is offered, and it is also the default, so this required field
     * always starts with a valid value. Of the two items, only this one sets isAccNo(true).
     */
    private static final PropertyConfigItem BANK_ACC_TYPE = PropertyConfigItem
            .builder()
            .key("bank_accType")
            .name(ResManager.loadKDString("账户类别", "BankBusinessConfig_6", "ebg-receipt-banks-hfb-dc"))
            .desc(ResManager.loadKDString("银行账户类别", "BankBusinessConfig_7", "ebg-receipt-banks-hfb-dc"))
            .sourceNames(Lists.newArrayList(
                    ResManager.loadKDString("普通类", "BankBusinessConfig_8", "ebg-receipt-banks-hfb-dc")
            ))
            .sourceValues(
                    Lists.newArrayList("normal")
            )
            .defaultValues(Lists.newArrayList("normal"))
            .isAccNo(true)
            .mustInput(true)
            .build();


    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // A new mutable list is built on every call, so appending the parent's additional items
        // never touches the static constants. The two fixed items always come first, in this
        // order.
        List<PropertyConfigItem> propertyConfigItems = Lists.newArrayList(
                HFB_DC_AUTHER,
                BANK_ACC_TYPE
        );
        propertyConfigItems.addAll(getBankAddtionalPropertyConfigItems());
        return propertyConfigItems;
    }

    @Override
    public String getConfigName() {
        return ResManager.loadKDString("恒丰银行业务配置", "BankBusinessConfig_9", "ebg-receipt-banks-hfb-dc");
    }

    @Override
    public String getConfigDesc() {
        return ResManager.loadKDString("恒丰商业银行业务配置", "BankBusinessConfig_10", "ebg-receipt-banks-hfb-dc");
    }
}
