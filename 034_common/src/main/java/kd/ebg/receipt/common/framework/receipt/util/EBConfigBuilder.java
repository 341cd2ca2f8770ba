/*
 * Binds annotated config classes in one pass per call. buildConfig takes the tenant path for
 * ReceiptSystemProperties; otherwise it resolves a bank login ID, loads that login's stored rows
 * and the bank plugin's definitions into two maps keyed by config ID, and fills each marked field
 * in turn. For every field the value is the read-only plugin value, else the stored value
 * (decrypted for passwords), else the mark default, else the plugin default. The builder keeps no
 * state between calls; tenant and bank version come from RequestContext, EBContext or the login
 * record.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.properties.BusinessPropertyConfig;
import kd.ebg.receipt.common.framework.properties.ConfigInputType;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.BankLoginConfig;
import kd.ebg.receipt.common.utils.AESUtil;

/**
 * 配置类绑定：新建配置类实例，按字段上 @EBConfigMark 的 name（为空时取字段名）读取配置值填入字段。
 * <ul>
 * <li>银行登录级配置（银行的 *CommConfig 以及 BankFtpProperties 等）：读取该银行登录保存的登录配置
 * （aqap_bank_login_config，按当前租户），密码类型的值先解密，与 EBContext.initParameter 的规则相同；
 * 银行插件定义中为只读的配置项总是用插件定义的默认值。</li>
 * <li>租户级配置（ReceiptSystemProperties）：读取回单业务参数（BusinessPropertyConfig）。</li>
 * </ul>
 * 取不到值时依次用 @EBConfigMark 的 defaultValue、银行插件定义的默认值；都没有时字段保持初始值。
 * 值按字段类型转换（String、int/Integer、long/Long、boolean/Boolean），转换失败的字段保持初始值。
 */
public class EBConfigBuilder {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(EBConfigBuilder.class);

    private static final String LOGIN_CONFIG_ENTITY = "aqap_bank_login_config";

    /**
     * Stateless, so one shared instance serves all callers.
     */
    private static final EBConfigBuilder instance = new EBConfigBuilder();

    public static EBConfigBuilder getInstance() {
        return instance;
    }

    /**
     * 租户级配置类读取回单业务参数，其他配置类读取当前业务上下文中银行登录的配置。
     */
    public <T> T buildConfig(Class<T> cls) {
        // An exact class match: a subclass of ReceiptSystemProperties takes the bank-login path.
        if (ReceiptSystemProperties.class.equals(cls)) {
            return buildTenantConfig(cls);
        }
        EBContext context = EBContext.getLoggerContext();
        // Without EBContext the login ID is null, so no stored values load; fields then get mark
        // defaults, plus plugin defaults only when @EBConfigMarkType names a version.
        return buildConfig(cls, context == null ? null : context.getBankLoginID());
    }

    public <T> T buildConfig(Class<T> cls, String bankLoginId) {
        T config = newInstance(cls);
        String customId = getCustomId();
        Map<String, String[]> storedValues = loadStoredValues(bankLoginId, customId);
        Map<String, BankLoginConfig> definitions = loadDefinitions(cls, bankLoginId, customId);
        for (Field field : getConfigFields(cls)) {
            EBConfigMark mark = field.getAnnotation(EBConfigMark.class);
            String key = getKey(field, mark);
            BankLoginConfig definition = definitions.get(key);
            String value = null;
            // Precedence example: if the plugin marks bank_ftp_port read-only with "22", a stored
            // "2222" is ignored. If only the mark has readonly "true", the stored value is skipped
            // and the mark or plugin default is used.
            if (definition != null && Boolean.TRUE.equals(definition.getReadOnly())) {
                value = definition.getBankConfigValue();
            } else if (!"true".equalsIgnoreCase(mark.readonly())) {
                String[] stored = storedValues.get(key);
                if (stored != null) {
                    // stored[0] is the row ID and stored[1] is the saved text, as built in
                    // loadStoredValues; the row ID is passed along to decryption.
                    value = stored[1];
                    if (isPassword(mark, definition)) {
                        value = AESUtil.unencryptedDesEncrypt(value, stored[0]);
                    }
                }
            }
            // An empty stored or read-only value counts as missing, so the defaults still apply.
            if (StringUtils.isEmpty(value)) {
                value = mark.defaultValue();
            }
            if (StringUtils.isEmpty(value) && definition != null) {
                value = definition.getBankConfigValue();
            }
            // setValue ignores an empty value, so a field with no value from any source keeps its
            // initial value.
            setValue(config, field, value);
        }
        return config;
    }

    /**
     * Reads each key straight from BusinessPropertyConfig; no decryption, readonly handling or
     * plugin defaults apply here.
     */
    private <T> T buildTenantConfig(Class<T> cls) {
        T config = newInstance(cls);
        for (Field field : getConfigFields(cls)) {
            EBConfigMark mark = field.getAnnotation(EBConfigMark.class);
            String value = BusinessPropertyConfig.getCurrentValue(getKey(field, mark));
            if (StringUtils.isEmpty(value)) {
                value = mark.defaultValue();
            }
            setValue(config, field, value);
        }
        return config;
    }

    /**
     * 银行登录保存的配置：配置项 ID -> {记录 ID, 保存值}。
     */
    private Map<String, String[]> loadStoredValues(String bankLoginId, String customId) {
        Map<String, String[]> result = Maps.newHashMapWithExpectedSize(32);
        // No login means no query and an empty map, not an error.
        if (StringUtils.isEmpty(bankLoginId)) {
            return result;
        }
        // number holds the bank login ID and custom_id holds the tenant, so rows of other tenants
        // are not read.
        QFilter filter = QFilter.of("number=? and custom_id=?", new Object[]{bankLoginId, customId});
        DynamicObjectCollection rows = QueryServiceHelper.query(LOGIN_CONFIG_ENTITY, "id, bank_config_id, bank_config_value",
                filter.toArray());
        if (rows != null) {
            for (DynamicObject row : rows) {
                // If two rows share a bank_config_id, the later one in the query result replaces
                // the earlier one.
                result.put(row.getString("bank_config_id"),
                        new String[]{row.getString("id"), row.getString("bank_config_value")});
            }
        }
        return result;
    }

    /**
     * 银行插件定义的登录配置项：配置项 ID -> 定义。银行版本取配置类 @EBConfigMarkType 的版本，
     * 没有时取当前上下文（同一银行登录）或银行登录记录上的版本。
     */
    private Map<String, BankLoginConfig> loadDefinitions(Class<?> cls, String bankLoginId, String customId) {
        String bankVersionId = getBankVersionId(cls, bankLoginId, customId);
        // When no version can be resolved the map is empty, so no read-only or plugin default
        // values apply.
        if (StringUtils.isEmpty(bankVersionId)) {
            return Collections.emptyMap();
        }
        List<BankLoginConfig> configs = BankBundleManager.getInstance().getBankLoginConfig(bankVersionId);
        Map<String, BankLoginConfig> result = Maps.newHashMapWithExpectedSize(32);
        if (configs != null) {
            for (BankLoginConfig config : configs) {
                // Definitions without a key are skipped; when a config ID repeats, the last
                // definition is kept.
                if (config.getKey() != null) {
                    result.put(config.getKey().getBankConfigId(), config);
                }
            }
        }
        return result;
    }

    private String getBankVersionId(Class<?> cls, String bankLoginId, String customId) {
        EBConfigMarkType markType = cls.getAnnotation(EBConfigMarkType.class);
        if (markType != null && StringUtils.isNotEmpty(markType.bankVersionID())) {
            return markType.bankVersionID();
        }
        EBContext context = EBContext.getLoggerContext();
        // The context version is used only when no login was requested or the request is for the
        // context's own login, so building for another login does not pick up a different bank's
        // version.
        if (context != null && StringUtils.isNotEmpty(context.getBankVersionID())
                && (StringUtils.isEmpty(bankLoginId) || bankLoginId.equals(context.getBankLoginID()))) {
            return context.getBankVersionID();
        }
        if (StringUtils.isEmpty(bankLoginId)) {
            return null;
        }
        BankLoginService bankLoginService = BankLoginService.getInstance();
        // A null service or a missing login record leaves the version unresolved.
        if (bankLoginService == null) {
            return null;
        }
        BankLogin bankLogin = bankLoginService.getByCustomIdAndLoginId(customId, bankLoginId);
        return bankLogin == null ? null : bankLogin.getBankVersionId();
    }

    private static boolean isPassword(EBConfigMark mark, BankLoginConfig definition) {
        if (mark.dataType() == ConfigDataType.PASSWORD) {
            return true;
        }
        // Either the field's mark or the plugin's input type can flag a password, so a TEXT-marked
        // field is still decrypted when the plugin defines it as a password.
        return definition != null && ConfigInputType.PASSWORD.getInputType().equals(definition.getInputType());
    }

    private static String getKey(Field field, EBConfigMark mark) {
        return StringUtils.isEmpty(mark.name()) ? field.getName() : mark.name();
    }

    /**
     * 本类及父类中标有 @EBConfigMark 的非静态字段。
     */
    private static List<Field> getConfigFields(Class<?> cls) {
        List<Field> fields = new java.util.ArrayList<>(16);
        // Subclass fields come first in the list, followed by each superclass in turn.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(EBConfigMark.class) && !Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static <T> T newInstance(Class<T> cls) {
        try {
            // Requires an accessible no-argument constructor; reflective failures become a service
            // exception that names the class.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("配置类[%s]实例化失败",
                    "EBConfigBuilder_0", "ebg-receipt-common"), cls.getName()), e);
        }
    }

    private static void setValue(Object config, Field field, String value) {
        // Empty input leaves the field at its initial value, for example 0 for an int.
        if (StringUtils.isEmpty(value)) {
            return;
        }
        Class<?> type = field.getType();
        Object converted;
        try {
            if (type == String.class) {
                converted = value;
            } else if (type == int.class || type == Integer.class) {
                // Numbers are trimmed first: " 30 " sets 30, while "30d" throws
                // NumberFormatException, which is logged and leaves the field unchanged.
                converted = Integer.valueOf(value.trim());
            } else if (type == long.class || type == Long.class) {
                converted = Long.valueOf(value.trim());
            } else if (type == boolean.class || type == Boolean.class) {
                // Boolean.valueOf never throws: "TRUE" gives true, and any other text, such as
                // "yes", gives false.
                converted = Boolean.valueOf(value.trim());
            } else {
                // Fields of other types are logged and skipped rather than failing the build.
                logger.warn("配置类{}的字段{}类型{}不支持", config.getClass().getName(), field.getName(), type.getName());
                return;
            }
        } catch (NumberFormatException e) {
            logger.warn("配置项{}的值[{}]不是数字", field.getName(), value);
            return;
        }
        try {
            // Needed because the marked fields in the config classes are private.
            field.setAccessible(true);
            field.set(config, converted);
        } catch (IllegalAccessException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("配置类[%1$s]字段[%2$s]赋值失败",
                    "EBConfigBuilder_1", "ebg-receipt-common"), config.getClass().getName(), field.getName()), e);
        }
    }

    private static String getCustomId() {
        RequestContext requestContext = RequestContext.get();
        // The tenant ID from RequestContext takes priority; EBContext's custom ID is the fallback
        // when there is no request context or it has no tenant.
        if (requestContext != null && StringUtils.isNotEmpty(requestContext.getTenantId())) {
            return requestContext.getTenantId();
        }
        EBContext context = EBContext.getLoggerContext();
        return context == null ? null : context.getCustomID();
    }
}
