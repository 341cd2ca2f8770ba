/*
 * Declares the CCB_CCIP property items: the shared additional items from the base class plus one
 * switch, CCB_CCIP_USE_NEW_API, offered as a true/false choice that defaults to false.
 * getAllPropertyConfigItems hands the combined list to the property framework, and isUserNewApi
 * reads the switch's current value so receipt code can pick the file-name format.
 */
package kd.ebg.receipt.banks.ccb.ccip;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 建设银行现金管理直连版业务配置项
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * 回单文件名是否按新接口格式（账号-交易日期-流水号-金额-交易明细ID-借贷方向）生成，默认否。
     */
    private static final PropertyConfigItem CCB_CCIP_USE_NEW_API = PropertyConfigItem.builder()
            .key("CCB_CCIP_USE_NEW_API")
            .name(ResManager.loadKDString("是否使用新版回单接口", "BankBusinessConfig_0", "ebg-receipt-banks-ccb-ccip", new Object[0]))
            .desc(ResManager.loadKDString("使用新版回单接口时，回单文件名包含交易明细ID和借贷方向", "BankBusinessConfig_1", "ebg-receipt-banks-ccb-ccip", new Object[0]))
            .sourceNames(trueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .build();

    @Override
    public String getBankVersionID() {
        return "CCB_CCIP";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> bankProp = super.getBankAddtionalPropertyConfigItems();
        // The switch is appended after the shared items in the list that the base class returns.
        bankProp.addAll(Lists.newArrayList(CCB_CCIP_USE_NEW_API));
        return bankProp;
    }

    public static boolean isUserNewApi() {
        return CCB_CCIP_USE_NEW_API.getCurrentValueAsBoolean();
    }
}
