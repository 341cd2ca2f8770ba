/*
 * Declares the account-level property items under the bank-business property name, with the fixed
 * config id "NAN". Three items are built once as static constants: account category, whether the
 * account uses receipts, and a unit number. The static getters read each item's current value for
 * a given account number through getCurrentValueWithObjectID. getAllPropertyConfigItems hands the
 * same items to the property framework as a list.
 */
package kd.ebg.receipt.common.framework.properties;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

import org.springframework.stereotype.Component;

@Component
public class BankAcntPropertyConfig implements PropertyConfig {

    /**
     * Copies CONFIG_ITEMS into a new ArrayList on each call, so a caller that adds or removes
     * entries does not change the array; the item objects themselves are still shared.
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return Lists.newArrayList(CONFIG_ITEMS);
    }

    @Override
    public String getPropertyConfigID() {
        // A fixed id, unlike BankPropertyConfig, which uses the bank version id, so this config is
        // one shared set rather than one per bank version.
        return "NAN";
    }

    @Override
    public PropertyName getPropertyName() {
        return PropertyName.BANK_BUSINESS;
    }

    @Override
    public String getConfigName() {
        return ResManager.loadKDString("账号配置", "BankAcntPropertyConfig_13", "ebg-receipt-common");
    }

    @Override
    public String getConfigDesc() {
        return ResManager.loadKDString("账号通用配置", "BankAcntPropertyConfig_14", "ebg-receipt-common");
    }

    /**
     * Names and sourceValues pair by position, eight of each: the first name goes with "normal",
     * which is also the default. minValueNum and maxValueNum of 1 ask for exactly one choice.
     */
    static final PropertyConfigItem ACC_NO_TYPE = PropertyConfigItem.builder()
            .key("accType")
            .mlName(new MultiLangEnumBridge("账户类别", "BankAcntPropertyConfig_0", "ebg-receipt-common"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("账户类别(普通类、财资类、定期户等)", "BankAcntPropertyConfig_1", "ebg-receipt-common")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("普通类", "BankAcntPropertyConfig_2", "ebg-receipt-common"),
                    new MultiLangEnumBridge("财资类", "BankAcntPropertyConfig_3", "ebg-receipt-common"),
                    new MultiLangEnumBridge("虚拟现金池", "BankAcntPropertyConfig_4", "ebg-receipt-common"),
                    new MultiLangEnumBridge("定期户", "BankAcntPropertyConfig_5", "ebg-receipt-common"),
                    new MultiLangEnumBridge("实体现金池", "BankAcntPropertyConfig_6", "ebg-receipt-common"),
                    new MultiLangEnumBridge("通知存款户", "BankAcntPropertyConfig_7", "ebg-receipt-common"),
                    new MultiLangEnumBridge("虚拟户", "BankAcntPropertyConfig_8", "ebg-receipt-common"),
                    new MultiLangEnumBridge("多级现金池账户", "BankAcntPropertyConfig_9", "ebg-receipt-common")))
            .sourceValues(Lists.newArrayList("normal", "caizi", "vcp", "fixed", "cash_pool", "notice", "vitual", "multilevel"))
            .defaultValues(Lists.newArrayList("normal"))
            .minValueNum(1)
            .maxValueNum(1)
            .mustInput(true)
            .build();

    /**
     * Reuses the shared true/false names, values, default and checker reached through this class,
     * so this flag follows the same yes/no encoding as other boolean items.
     */
    static final PropertyConfigItem HAS_RECEIPT = PropertyConfigItem.builder()
            .key("has_receipt")
            .mlName(new MultiLangEnumBridge("电子回单账号", "BankAcntPropertyConfig_10", "ebg-receipt-common"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否启用该账号的回单功能", "BankAcntPropertyConfig_11", "ebg-receipt-common")))
            .mlSourceNames(BankAcntPropertyConfig.mlTrueFalseCN)
            .sourceValues(BankAcntPropertyConfig.trueFalseEN)
            .defaultValues(BankAcntPropertyConfig.defaultFalse)
            .minValueNum(1)
            .maxValueNum(1)
            .checkers(Lists.newArrayList(BankAcntPropertyConfig.trueFalseChecker))
            .mustInput(true)
            .build();

    /**
     * Free-text item: this builder sets no choice list, no default value and no value-count
     * limits.
     */
    static final PropertyConfigItem COMPNO = PropertyConfigItem.builder()
            .key("compNo")
            .mlName(new MultiLangEnumBridge("代发工资业务的'单位编号'（银行提供）", "BankAcntPropertyConfig_12", "ebg-receipt-common"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发工资业务的'单位编号'（银行提供）", "BankAcntPropertyConfig_12", "ebg-receipt-common")))
            .defaultValues(null)
            .build();

    /**
     * Order here is the order getAllPropertyConfigItems returns. The array must come after the
     * three constants, because static fields initialize top to bottom and a constant declared
     * later would still be null here.
     */
    public static PropertyConfigItem[] CONFIG_ITEMS = {ACC_NO_TYPE, HAS_RECEIPT, COMPNO};

    public static String getAccType(String accNo) {
        return ACC_NO_TYPE.getCurrentValueWithObjectID(accNo);
    }

    public static boolean isReceiptAccNo(String accNo) {
        // Only the exact lowercase string "true" counts; "false", "True" or any other text gives
        // false.
        return HAS_RECEIPT.getCurrentValueWithObjectID(accNo).equals("true");
    }

    public static String getCompNO(String accNo) {
        return COMPNO.getCurrentValueWithObjectID(accNo);
    }
}
