/*
 * Defines the tenant-level receipt settings as static PropertyConfigItem descriptors and reads
 * their current values. Each descriptor gives a key, a multilingual label and description, allowed
 * and default values, an input type and a group name. CONFIG_ITEMS fixes both the list and order
 * that getAllPropertyConfigItems hands to the settings screen and the set of keys whose defaults
 * getCurrentValue knows. getCurrentValue resolves the tenant, queries the stored property row and
 * falls back to the item's first default. The descriptors are constant; stored values are queried
 * again on each call.
 */
package kd.ebg.receipt.common.framework.properties;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;

/**
 * 租户级回单业务参数（回单全局配置界面上的参数）。值由配置界面保存在对象属性表（aqap_object_properties）中，
 * 对象名为 "receipt"、对象 ID 为 getPropertyConfigID()，按租户（custom_id）区分；没有保存值时取各项的默认值。
 * 各项的 type 是 BusinessPropertyConfigType 的 name，决定界面上的分组。
 */
public class BusinessPropertyConfig {

    /**
     * Stored rows are matched on this object name together with tenant and key.
     */
    public static final String OBJECT_NAME = "receipt";

    public static final String PROPERTY_CONFIG_ID = "receipt_business_config";

    private static final String ENTITY_KEY = "aqap_object_properties";

    private static final String BUNDLE = "ebg-receipt-common";

    /**
     * An integer from 1 to 90 that must be entered; getCurrentValue returns the default "1" until
     * a tenant saves another value.
     */
    public static final PropertyConfigItem createTaskPeriod = PropertyConfigItem.builder()
            .key("create_task_period")
            .mlName(new MultiLangEnumBridge("自动创建回单任务天数", "BusinessPropertyConfig_0", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("每次自动创建前几天的回单任务，取值1到90", "BusinessPropertyConfig_1", BUNDLE)))
            .defaultValues(Lists.newArrayList("1"))
            .inputType(ConfigInputType.INTEGER.getInputType())
            .minValueNum(1)
            .maxValueNum(90)
            .mustInput(true)
            .type(BusinessPropertyConfigType.RECEIPT_PARAM.getName())
            .build();

    /**
     * isCertChain parses this value with Boolean.parseBoolean, so only the text true, in any
     * letter case, turns it on.
     */
    public static final PropertyConfigItem certChain = PropertyConfigItem.builder()
            .key("isCertChain")
            .mlName(new MultiLangEnumBridge("证书是否为证书链", "BusinessPropertyConfig_2", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("证书文件包含证书链时选是，读取证书时按证书链选择别名", "BusinessPropertyConfig_3", BUNDLE)))
            .mlSourceNames(PropertyConfig.mlTrueFalseCN)
            .sourceValues(PropertyConfig.trueFalseEN)
            .defaultValues(PropertyConfig.defaultFalse)
            .type(BusinessPropertyConfigType.RECEIPT_PARAM.getName())
            .build();

    /**
     * Read-only, with a single option; its default text is computed by loadKDString once, during
     * class initialization.
     */
    public static final PropertyConfigItem receiptFileUploadWay = PropertyConfigItem.builder()
            .key("receipt_file_upload_way")
            .mlName(new MultiLangEnumBridge("回单文件上传方式", "BusinessPropertyConfig_4", BUNDLE))
            .mlDefaultValues(Lists.newArrayList(PropertiesOptions.UPLOAD_WAY_CANGQIONG))
            .defaultValues(Lists.newArrayList(PropertiesOptions.UPLOAD_WAY_CANGQIONG.loadKDString()))
            .readonly(true)
            .type(BusinessPropertyConfigType.RECEIPT_UPLOAD_PARAM.getName())
            .build();

    /**
     * Defaults to true; the four items after it describe the connection used when it is false, and
     * none of them sets a default here, so unsaved ones reach the empty-defaults check in
     * getCurrentValue.
     */
    public static final PropertyConfigItem isUseOpenApi = PropertyConfigItem.builder()
            .key("isUseOpenApi")
            .mlName(new MultiLangEnumBridge("是否使用开放平台接口上传回单", "BusinessPropertyConfig_5", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("选否时需要配置开放平台地址、应用ID、应用密钥和登录用户名", "BusinessPropertyConfig_6", BUNDLE)))
            .mlSourceNames(PropertyConfig.mlTrueFalseCN)
            .sourceValues(PropertyConfig.trueFalseEN)
            .defaultValues(PropertyConfig.defaultTrue)
            .type(BusinessPropertyConfigType.RECEIPT_UPLOAD_PARAM.getName())
            .build();

    public static final PropertyConfigItem cosmicApiUrl = PropertyConfigItem.builder()
            .key("cosmic_api_url")
            .mlName(new MultiLangEnumBridge("苍穹开放平台api地址", "BusinessPropertyConfig_7", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("例如 http://ip:port/ierp", "BusinessPropertyConfig_8", BUNDLE)))
            .type(BusinessPropertyConfigType.RECEIPT_UPLOAD_PARAM.getName())
            .build();

    public static final PropertyConfigItem cosmicAccountId = PropertyConfigItem.builder()
            .key("cosmic_account_id")
            .mlName(new MultiLangEnumBridge("苍穹数据中心账号ID", "BusinessPropertyConfig_9", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("为空时使用当前数据中心", "BusinessPropertyConfig_10", BUNDLE)))
            .type(BusinessPropertyConfigType.RECEIPT_UPLOAD_PARAM.getName())
            .build();

    public static final PropertyConfigItem cosmicAppId = PropertyConfigItem.builder()
            .key("cosmic_app_id")
            .mlName(new MultiLangEnumBridge("苍穹开放平台appId", "BusinessPropertyConfig_11", BUNDLE))
            .type(BusinessPropertyConfigType.RECEIPT_UPLOAD_PARAM.getName())
            .build();

    /**
     * getCurrentValue returns this value like any other, as stored.
     */
    public static final PropertyConfigItem cosmicAppSecuret = PropertyConfigItem.builder()
            .key("cosmic_app_securet")
            .mlName(new MultiLangEnumBridge("苍穹开放平台系统密码", "BusinessPropertyConfig_12", BUNDLE))
            .inputType(ConfigInputType.PASSWORD.getInputType())
            .type(BusinessPropertyConfigType.RECEIPT_UPLOAD_PARAM.getName())
            .build();

    public static final PropertyConfigItem cosmicUserName = PropertyConfigItem.builder()
            .key("cosmic_user_name")
            .mlName(new MultiLangEnumBridge("苍穹开放平台登录用户名", "BusinessPropertyConfig_13", BUNDLE))
            .type(BusinessPropertyConfigType.RECEIPT_UPLOAD_PARAM.getName())
            .build();

    /**
     * A choice between mobile and email, defaulting to mobile; receiptMobile and receiptEmail hold
     * the targets for each way.
     */
    public static final PropertyConfigItem receiptAlert = PropertyConfigItem.builder()
            .key("receiptAlert")
            .mlName(new MultiLangEnumBridge("预警方式", "BusinessPropertyConfig_14", BUNDLE))
            .mlSourceNames(Lists.newArrayList(PropertiesOptions.MOBILE_DESC, PropertiesOptions.EMAIL_DESC))
            .sourceValues(Lists.newArrayList(PropertiesOptions.MOBILE, PropertiesOptions.EMAIL))
            .defaultValues(Lists.newArrayList(PropertiesOptions.MOBILE))
            .type(BusinessPropertyConfigType.RECEIPT_ALERT_PARAM.getName())
            .build();

    public static final PropertyConfigItem receiptMobile = PropertyConfigItem.builder()
            .key("receiptMobile")
            .mlName(new MultiLangEnumBridge("接收短信手机号", "BusinessPropertyConfig_15", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("多个手机号以;分隔", "BusinessPropertyConfig_16", BUNDLE)))
            .type(BusinessPropertyConfigType.RECEIPT_ALERT_PARAM.getName())
            .build();

    public static final PropertyConfigItem receiptEmail = PropertyConfigItem.builder()
            .key("receiptEmail")
            .mlName(new MultiLangEnumBridge("接收邮件邮箱", "BusinessPropertyConfig_17", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("多个邮箱以;分隔", "BusinessPropertyConfig_18", BUNDLE)))
            .type(BusinessPropertyConfigType.RECEIPT_ALERT_PARAM.getName())
            .build();

    /**
     * Defaults to true, so logging stays on for tenants that never saved this item.
     */
    public static final PropertyConfigItem isPrintReceiptLogger = PropertyConfigItem.builder()
            .key("isPrintReceiptLogger")
            .mlName(new MultiLangEnumBridge("是否记录回单日志", "BusinessPropertyConfig_19", BUNDLE))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("选否时不再把回单业务日志写入日志表", "BusinessPropertyConfig_20", BUNDLE)))
            .mlSourceNames(PropertyConfig.mlTrueFalseCN)
            .sourceValues(PropertyConfig.trueFalseEN)
            .defaultValues(PropertyConfig.defaultTrue)
            .type(BusinessPropertyConfigType.RECEIPT_LOGGER_PARAM.getName())
            .build();

    /**
     * Thirteen items; an item left out of this array is not returned by getAllPropertyConfigItems
     * and gets no default from getCurrentValue.
     */
    private static final PropertyConfigItem[] CONFIG_ITEMS = {createTaskPeriod, certChain, receiptFileUploadWay,
            isUseOpenApi, cosmicApiUrl, cosmicAccountId, cosmicAppId, cosmicAppSecuret, cosmicUserName,
            receiptAlert, receiptMobile, receiptEmail, isPrintReceiptLogger};

    /**
     * 每次返回新列表，顺序即界面上的顺序。
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // A copy of the array, so callers can reorder or drop entries without touching the shared
        // list.
        return Lists.newArrayList(CONFIG_ITEMS);
    }

    public String getPropertyConfigID() {
        return PROPERTY_CONFIG_ID;
    }

    /**
     * 证书读取时是否按证书链选择别名。
     */
    public static boolean isCertChain() {
        // With nothing stored, this reads the first entry of PropertyConfig.defaultFalse.
        return Boolean.parseBoolean(getCurrentValue(certChain.getKey()));
    }

    /**
     * 当前租户保存的参数值；没有保存（或为空）时取该参数的第一个默认值，不是本配置的参数时为 null。
     * 租户取当前业务上下文的客户号，没有时取请求上下文的租户。
     */
    public static String getCurrentValue(String key) {
        // The stored lookup runs before the key is checked against CONFIG_ITEMS, so a key outside
        // the list still returns its stored value; null comes only when nothing non-blank is
        // stored and the key has no default.
        String value = getStoredValue(key);
        if (!StringUtils.isBlank(value)) {
            return value;
        }
        // Linear scan by key; a blank stored value also falls through to here.
        for (PropertyConfigItem item : CONFIG_ITEMS) {
            if (item.getKey().equals(key)) {
                List<String> defaults = item.getDefaultValues();
                return defaults == null || defaults.isEmpty() ? null : defaults.get(0);
            }
        }
        return null;
    }

    private static String getStoredValue(String key) {
        String customId = getCustomId();
        // Without a tenant no query runs and the caller gets the default.
        if (StringUtils.isEmpty(customId)) {
            return null;
        }
        // Rows are selected by object name, tenant and key; only attr_value is fetched.
        QFilter[] filters = new QFilter[]{new QFilter("object_name", "=", OBJECT_NAME),
                new QFilter("custom_id", "=", customId),
                new QFilter("attr_key", "=", key)};
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_KEY, "attr_value", filters);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        // With several matching rows, the first row returned is used.
        DynamicObject row = rows.get(0);
        return row.getString("attr_value");
    }

    private static String getCustomId() {
        EBContext context = EBContext.getLoggerContext();
        // The business context's customer ID takes precedence; the request context's tenant is
        // used only when that ID is empty or there is no context.
        if (context != null && StringUtils.isNotEmpty(context.getCustomID())) {
            return context.getCustomID();
        }
        RequestContext requestContext = RequestContext.get();
        return requestContext == null ? null : requestContext.getTenantId();
    }
}
