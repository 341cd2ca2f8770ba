/*
 * Declares the business properties for the GZC_DC bank version. It takes the additional items from
 * the base configuration and appends one mandatory yes/no item, which defaults to false.
 */
package kd.ebg.receipt.banks.gzc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 业务配置类
 */
public class BankBusinessConfig extends BankPropertyConfig {


    /**
     * Takes its option names and values from the inherited true/false lists, so only those two
     * values are possible, and mustInput forces a choice.
     */
    private static final PropertyConfigItem PAYMENT_FIX_SERIAL_NUM = PropertyConfigItem.builder()
            .key("payment_fix_serial_num")
            .name(ResManager.loadKDString("同笔付款单是否使用相同银行流水号", "BankBusinessConfig_0", "ebg-receipt-banks-gzc-dc", new Object[0]))
            .desc(ResManager.loadKDString("为了使用银行流水号加强重复付款检验，对于失败重新支付的场景，对于同一笔付款单提交给银行的多次付款指令使用相同流水号.", "BankBusinessConfig_1", "ebg-receipt-banks-gzc-dc", new Object[0]))
            .sourceNames(trueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .mustInput(true)
            .build();

    public String getBankVersionID() {
        return "GZC_DC";
    }

    /**
     * Starts from getBankAddtionalPropertyConfigItems and appends the serial-number item to that
     * list, so the item comes after every inherited one.
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems();
        list.addAll(Lists.newArrayList(PAYMENT_FIX_SERIAL_NUM));
        return list;
    }
}
