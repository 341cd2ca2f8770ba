/*
 * Defines two bank-specific settings for this bank version and adds them to the inherited property
 * items: a yes/no choice on whether payments carry a KD mark, and a choice of where the
 * transaction-detail summary comes from. getAllPropertyConfigItems lists both items, and the two
 * static readers give callers each setting's current value without an instance. The version ID
 * returned here matches the one DlbDcMetaDataImpl sets.
 */
package kd.ebg.receipt.banks.dlb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfigType;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {

    public static final String KD_SPLIT = "@KD";

    /**
     * The display names and stored values are parallel lists from the parent, matched by position.
     * The default is false and input is required. The item is private, so other code reads it only
     * through isAddKDFlagToPay.
     */
    private static final PropertyConfigItem dlb_dc_isAddKDFlagToPay = PropertyConfigItem
            .builder()
            .key("dlb_dc_isAddKDFlagToPay")
            .name(ResManager.loadKDString("支付是否需要进行KD标记", "BankBusinessConfig_0", "ebg-receipt-banks-dlb-dc", new Object[0]))
            .desc(ResManager.loadKDString("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款，影响:电子回单摘要会附带KD标记，付款摘要长度增加):", "BankBusinessConfig_12", "ebg-receipt-banks-dlb-dc", new Object[0]) + "\n" + ResManager.loadKDString("1)否 ：摘要不加入KD标记，默认方式;", "BankBusinessConfig_13", "ebg-receipt-banks-dlb-dc", new Object[0]) + "\n" + ResManager.loadKDString("2)是 ：摘要加入KD标记.", "BankBusinessConfig_14", "ebg-receipt-banks-dlb-dc", new Object[0]) + "\n")
            .sourceNames(falseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultFalse)
            .type(BankPropertyConfigType.COMMON_PARAM.getName())
            .mustInput(true)
            .build();
    /**
     * The three display names map by position to the stored values "purpose", "postscript" and
     * "postsAndPurpose", with "purpose" as the default. Unlike the flag item, this one is public.
     */
    public static final PropertyConfigItem dlb_dc_detailExpChoose = PropertyConfigItem
            .builder()
            .key("dlb_dc_detailExpChoose")
            .name(ResManager.loadKDString("交易明细的摘要取值", "BankBusinessConfig_4", "ebg-receipt-banks-dlb-dc", new Object[0]))
            .desc(ResManager.loadKDString("交易明细摘要取值：", "BankBusinessConfig_15", "ebg-receipt-banks-dlb-dc", new Object[0]) + "\n" +
                    ResManager.loadKDString("1)摘要：获取银行摘要purpose，默认方式 ", "BankBusinessConfig_16", "ebg-receipt-banks-dlb-dc", new Object[0]) + "\n" +
                    ResManager.loadKDString("2)附言：获取银行附言postscript", "BankBusinessConfig_17", "ebg-receipt-banks-dlb-dc", new Object[0]) + "\n" +
                    ResManager.loadKDString("3)拼接：拼接银行附言postscript和银行摘要purpose", "BankBusinessConfig_18", "ebg-receipt-banks-dlb-dc", new Object[0]))
            .sourceNames(Lists.newArrayList(ResManager.loadKDString("摘要", "BankBusinessConfig_9", "ebg-receipt-banks-dlb-dc", new Object[0]), ResManager.loadKDString("附言", "BankBusinessConfig_10", "ebg-receipt-banks-dlb-dc", new Object[0]), ResManager.loadKDString("拼接", "BankBusinessConfig_11", "ebg-receipt-banks-dlb-dc", new Object[0])))
            .sourceValues(Lists.newArrayList("purpose", "postscript", "postsAndPurpose"))
            .defaultValues(Lists.newArrayList("purpose"))
            .type(BankPropertyConfigType.COMMON_PARAM.getName())
            .mustInput(true)
            .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        //初始化
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems();
        // addAll changes the list in place, so getBankAddtionalPropertyConfigItems must return a
        // modifiable list.
        list.addAll(Lists.newArrayList(dlb_dc_isAddKDFlagToPay,
                dlb_dc_detailExpChoose
        ));
        return list;
    }

    public static boolean isAddKDFlagToPay() {
        // The value is read at call time, so a changed setting takes effect on the next call.
        return dlb_dc_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }

    public static String detailExpChoose() {
        // The result is expected to be one of the three sourceValues above, not a display name.
        return dlb_dc_detailExpChoose.getCurrentValue();
    }

    @Override
    public String getBankVersionID() {
        // Must equal the ID passed to setBankVersionID in DlbDcMetaDataImpl.
        return "DLB_DC";
    }
}
