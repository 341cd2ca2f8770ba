/*
 * Defines the bank's business properties, adding one required CLOUD_TYPE item to the parent's
 * items and offering static checks on that item's current value. The default value is fixed once,
 * when the class loads, from the ebg.server.type system property. The item is a static field, so
 * every instance shares it, and it is also what isSaasCloud and isPreCloud read.
 */
package kd.ebg.receipt.banks.cmb.opa;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Used only as the default value of cloud_type, and set only in the static block below.
     */
    static String cloudType;
    private final static PropertyConfigItem cloud_type;

    static {
        // Only the exact value "private" gives NORMAL; any other value, or no property at all,
        // gives SAAS. The property is read once at class initialisation, so a later change has no
        // effect.
        if ("private".equals(System.getProperty("ebg.server.type"))) {
            cloudType = "NORMAL";
        } else {
            cloudType = "SAAS";
        }
        // The two display-name keys and the two stored values are listed in the same order,
        // pairing CLOUD_TYPE_KEY_S with SAAS and CLOUD_TYPE_KEY_N with NORMAL.
        cloud_type = PropertyConfigItem.builder()
                .key("CLOUD_TYPE")
                //招商云直联模式
                .name(ResManager.loadKDString("招商云直联模式","BankBusinessConfig_3",
                        "ebg-receipt-banks-cmb-opa",new Object[0]))
                //以客户在银行开通的模式为准，标准模式云直联仅支持无前置机版本
                .desc(ResManager.loadKDString("以客户在银行开通的模式为准，标准模式云直联仅支持无前置机版本",
                        "BankBusinessConfig_4",
                        "ebg-receipt-banks-cmb-opa",new Object[0]))
                .sourceNames(Lists.newArrayList(CLOUD_TYPE_KEY_S, CLOUD_TYPE_KEY_N))
                .sourceValues(Lists.newArrayList("SAAS", "NORMAL"))
                .defaultValues(Lists.newArrayList(cloudType))
                .mustInput(true)
                .build();
    }


    @Override
    public String getConfigDesc() {
        //招行直联版配置类
        return ResManager.loadKDString("招行直联版配置类","BankBusinessConfig_2",
                "ebg-receipt-banks-cmb-opa",new Object[0]);
    }

    @Override
    public String getBankVersionID() {
        return "CMB_OPA";
    }


    /**
     * The comparison ignores case, so a stored "saas" also counts as SAAS.
     */
    public static boolean isSaasCloud() {
        return "SAAS".equalsIgnoreCase(cloud_type.getCurrentValue());
    }

    public static boolean isPreCloud() {
        return "PRE".equalsIgnoreCase(cloud_type.getCurrentValue());
    }


    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The parent's items come first and cloud_type is appended last; addAll needs the returned
        // list to be modifiable.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems();
        list.addAll(Lists.newArrayList(cloud_type));
        return list;
    }

    @Override
    public String getConfigName() {
        //招行直联版配置类
        return ResManager.loadKDString("招行直联版配置类","BankBusinessConfig_2",
                "ebg-receipt-banks-cmb-opa",new Object[0]);
    }
}
