/*
 * Declares the system items as static PropertyConfigItem constants and reads them through
 * getValues with object name and object ID both "SYSTEM", so, unlike getCurrentValues, no bank
 * version or EBContext is involved. Boolean getters take the first value and parse it. List
 * getters return the stored list or an empty one.
 */
package kd.ebg.receipt.common.framework.properties;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

/**
 * 系统级开关（不分租户、不分银行）：数据中心校验、交易明细查询账号、接口调用 IP 黑白名单。
 * 值保存在对象属性中，对象名和对象 ID 都是 "SYSTEM"，多个值以 ";" 分隔；没有保存值时取默认值。
 */
public class SystemPropertyConfig {

    /**
     * Passed as objectName to getValues; PROPERTY_CONFIG_ID below is passed as objectID.
     */
    public static final String OBJECT_NAME = "SYSTEM";

    public static final String PROPERTY_CONFIG_ID = "SYSTEM";

    private static final String BUNDLE = "ebg-receipt-common";

    /**
     * The default ["false"] keeps the check off until a value is saved.
     */
    public static final PropertyConfigItem DATACENTER_CHECK_OPEN = PropertyConfigItem.builder()
            .key("datacenter_check_open")
            .mlName(new MultiLangEnumBridge("是否校验数据中心", "SystemPropertyConfig_0", BUNDLE))
            .mlSourceNames(PropertyConfig.mlTrueFalseCN)
            .sourceValues(PropertyConfig.trueFalseEN)
            .defaultValues(PropertyConfig.defaultFalse)
            .build();

    /**
     * Without defaultValues an unsaved list reads back as an empty list, never null; the same
     * holds for the other two lists.
     */
    public static final PropertyConfigItem DATACENTER_LIST = PropertyConfigItem.builder()
            .key("datacenter_list")
            .mlName(new MultiLangEnumBridge("允许接入的数据中心", "SystemPropertyConfig_1", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("数据中心名称或账套ID，多个以;分隔", "SystemPropertyConfig_2", BUNDLE)))
            .minValueNum(0)
            .maxValueNum(200)
            .build();

    public static final PropertyConfigItem QUERY_DETAIL_LIST = PropertyConfigItem.builder()
            .key("query_detail_list")
            .mlName(new MultiLangEnumBridge("允许查询交易明细的账号", "SystemPropertyConfig_3", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("为空时所有账号都可以查询，多个以;分隔", "SystemPropertyConfig_4", BUNDLE)))
            .minValueNum(0)
            .maxValueNum(200)
            .build();

    /**
     * "true" 为白名单模式，"false" 为黑名单模式。
     */
    public static final PropertyConfigItem MATCHING_MODE = PropertyConfigItem.builder()
            .key("ip_matching_mode")
            .mlName(new MultiLangEnumBridge("IP白名单模式", "SystemPropertyConfig_5", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是：只允许名单中的IP调用；否：名单中的IP不允许调用", "SystemPropertyConfig_6", BUNDLE)))
            .mlSourceNames(PropertyConfig.mlTrueFalseCN)
            .sourceValues(PropertyConfig.trueFalseEN)
            .defaultValues(PropertyConfig.defaultTrue)
            .build();

    public static final PropertyConfigItem CONFIG_IP_LIST = PropertyConfigItem.builder()
            .key("ip_list")
            .mlName(new MultiLangEnumBridge("IP名单", "SystemPropertyConfig_7", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("多个以;分隔，可写IP段如192.168.1.1-20或正则如192.168.*", "SystemPropertyConfig_8", BUNDLE)))
            .minValueNum(0)
            .maxValueNum(200)
            .build();

    /**
     * True only when the first value is "true" ignoring case; with the default value that is
     * false.
     */
    public static boolean isDatacenterCheckOpen() {
        return Boolean.parseBoolean(first(DATACENTER_CHECK_OPEN));
    }

    public static List<String> getDatacenterList() {
        return DATACENTER_LIST.getValues(OBJECT_NAME, PROPERTY_CONFIG_ID);
    }

    /**
     * 为空表示不限制。
     */
    public static List<String> getQueryDetailList() {
        return QUERY_DETAIL_LIST.getValues(OBJECT_NAME, PROPERTY_CONFIG_ID);
    }

    /**
     * The default ["true"] keeps whitelist mode until another value is saved; any saved value
     * other than "true" (case ignored) selects blacklist mode.
     */
    public static boolean isMatchingMode() {
        return Boolean.parseBoolean(first(MATCHING_MODE));
    }

    public static List<String> getConfigIpList() {
        return CONFIG_IP_LIST.getValues(OBJECT_NAME, PROPERTY_CONFIG_ID);
    }

    /**
     * getValues never returns null here, so only emptiness is checked; an empty list yields null,
     * which the boolean getters parse as false.
     */
    private static String first(PropertyConfigItem item) {
        List<String> values = item.getValues(OBJECT_NAME, PROPERTY_CONFIG_ID);
        return values.isEmpty() ? null : values.get(0);
    }
}
