/*
 * Describes one configurable parameter and reads or writes its value through
 * ObjectPropertyService. Builder sets the descriptive fields. Reads build an ObjectPropertiesKey
 * from an object name, an object ID and the item key, and fall back to a copy of defaultValues
 * when nothing usable is stored. Writes check every value against checkers, join the list with ";"
 * and save it under the context bank version ID. The service bean and the bank version are looked
 * up on every call, so an item keeps no request state and can live in a static constant.
 */
package kd.ebg.receipt.common.framework.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.services.ObjectPropertyService;
import kd.ebg.receipt.common.model.ObjectPropertiesKey;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 一个参数配置项的定义及其当前值。
 * <p>
 * 值保存在对象属性（ObjectProperties）中：对象名 BANK_BUSINESS，对象 ID 为当前业务上下文的银行版本号
 * （...WithObjectID 方法为传入的对象 ID，如账号），属性键为 key。多个值以 ";" 连接保存。
 * 没有保存值时取 defaultValues。
 */
public class PropertyConfigItem {

    /**
     * Joins values on save, so ["a","b"] is stored as "a;b"; an empty list is stored as the empty
     * string.
     */
    private static final String SEPARATOR = ";";

    /**
     * Attribute key of the stored property, used by both reads and writes and quoted in the
     * validation error.
     */
    private String key;
    private String name;
    private MultiLangEnumBridge mlName;
    private String desc;
    private List<MultiLangEnumBridge> mlDesc;
    private List<String> sourceValues;
    private List<String> sourceNames;
    private List<MultiLangEnumBridge> mlSourceNames;
    /**
     * Returned as a fresh ArrayList on each fallback, so callers may change the result without
     * touching this list.
     */
    private List<String> defaultValues;
    private List<MultiLangEnumBridge> mlDefaultValues;
    private boolean isAccNo;
    private boolean mustInput;
    private boolean readonly;
    /**
     * minValueNum and maxValueNum are carried for callers; this class checks a value count against
     * neither.
     */
    private int minValueNum;
    private int maxValueNum;
    private String inputType;
    private String type;
    /**
     * Null means no validation; otherwise every value must pass every checker, and the first
     * failure aborts the save.
     */
    private List<Predicate<String>> checkers;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 当前银行版本下的第一个值，没有值时为 null。
     */
    public String getCurrentValue() {
        return first(getCurrentValues());
    }

    /**
     * 当前银行版本下的所有值，没有保存值时为默认值，都没有时为空列表。
     */
    public List<String> getCurrentValues() {
        return getValues(PropertyName.BANK_BUSINESS.name(), getContextBankVersionID());
    }

    /**
     * 指定对象（如账号）下的第一个值，没有值时为 null。
     */
    public String getCurrentValueWithObjectID(String objectID) {
        // Reads under BANK_BUSINESS with the given ID instead of the context bank version, and
        // falls back to defaults the same way.
        return first(getValues(PropertyName.BANK_BUSINESS.name(), objectID));
    }

    /**
     * 当前值为 "true"（忽略大小写）时为 true。
     */
    public boolean getCurrentValueAsBoolean() {
        // With no stored or default value this is parseBoolean(null), which is false.
        return Boolean.parseBoolean(getCurrentValue());
    }

    /**
     * 保存当前银行版本下的值（覆盖原值）。配置了校验器时每个值都要通过校验。
     */
    public void setCurrentValues(List<String> values) {
        // All values are checked before anything is saved, so an invalid value leaves the stored
        // setting unchanged.
        if (checkers != null) {
            for (String value : values) {
                for (Predicate<String> checker : checkers) {
                    if (!checker.test(value)) {
                        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("参数[%1$s]的值[%2$s]不合法",
                                "PropertyConfigItem_0", "ebg-receipt-common"), key, value));
                    }
                }
            }
        }
        // Overwrites the whole stored string; the target is the context bank version ID, which is
        // null when there is no EBContext.
        getObjectPropertyService().saveAcntProperties(key, String.join(SEPARATOR, values), getContextBankVersionID());
    }

    /**
     * 指定对象名、对象 ID 下保存的值，没有保存值时为默认值，都没有时为空列表。
     */
    public List<String> getValues(String objectName, String objectID) {
        ObjectPropertiesKey propertiesKey = new ObjectPropertiesKey();
        propertiesKey.setObjectName(objectName);
        propertiesKey.setObjectID(objectID);
        propertiesKey.setAttrKey(key);
        List<String> values = getObjectPropertyService().getPropertyValues(propertiesKey);
        // A result holding one blank string counts as unset, the same as null or an empty list;
        // any other result, including several entries with blanks among them, is returned as the
        // service gave it.
        if (values == null || values.isEmpty() || (values.size() == 1 && values.get(0).trim().isEmpty())) {
            return defaultValues == null ? Collections.emptyList() : new ArrayList<>(defaultValues);
        }
        return values;
    }

    private static String getContextBankVersionID() {
        EBContext context = EBContext.getLoggerContext();
        return context == null ? null : context.getBankVersionID();
    }

    /**
     * Resolved per call rather than held in a field, so items built in static initialisers need no
     * Spring context when they are constructed.
     */
    private static ObjectPropertyService getObjectPropertyService() {
        return SpringContextUtil.getBean(ObjectPropertyService.class);
    }

    /**
     * Shared head lookup for getCurrentValue and getCurrentValueWithObjectID; it returns null for
     * a null or empty list.
     */
    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public MultiLangEnumBridge getMlName() {
        return mlName;
    }

    public String getDesc() {
        return desc;
    }

    public List<MultiLangEnumBridge> getMlDesc() {
        return mlDesc;
    }

    public List<String> getSourceValues() {
        return sourceValues;
    }

    public List<String> getSourceNames() {
        return sourceNames;
    }

    public List<MultiLangEnumBridge> getMlSourceNames() {
        return mlSourceNames;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public List<MultiLangEnumBridge> getMlDefaultValues() {
        return mlDefaultValues;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public int getMinValueNum() {
        return minValueNum;
    }

    public int getMaxValueNum() {
        return maxValueNum;
    }

    public String getInputType() {
        return inputType;
    }

    public String getType() {
        return type;
    }

    /**
     * 同一个方法调用多次时后一次的值生效。
     */
    public static class Builder {
        /**
         * One item per builder, mutated in place: build returns this same object, so setter calls
         * made on the builder after build still change the returned item.
         */
        private final PropertyConfigItem item = new PropertyConfigItem();

        public Builder key(String key) {
            item.key = key;
            return this;
        }

        public Builder name(String name) {
            item.name = name;
            return this;
        }

        public Builder mlName(MultiLangEnumBridge mlName) {
            item.mlName = mlName;
            return this;
        }

        public Builder desc(String desc) {
            item.desc = desc;
            return this;
        }

        public Builder mlDesc(List<MultiLangEnumBridge> mlDesc) {
            item.mlDesc = mlDesc;
            return this;
        }

        public Builder sourceValues(List<String> sourceValues) {
            item.sourceValues = sourceValues;
            return this;
        }

        public Builder sourceNames(List<String> sourceNames) {
            item.sourceNames = sourceNames;
            return this;
        }

        public Builder mlSourceNames(List<MultiLangEnumBridge> mlSourceNames) {
            item.mlSourceNames = mlSourceNames;
            return this;
        }

        public Builder defaultValues(List<String> defaultValues) {
            item.defaultValues = defaultValues;
            return this;
        }

        public Builder mlDefaultValues(List<MultiLangEnumBridge> mlDefaultValues) {
            item.mlDefaultValues = mlDefaultValues;
            return this;
        }

        public Builder isAccNo(boolean isAccNo) {
            item.isAccNo = isAccNo;
            return this;
        }

        public Builder mustInput(boolean mustInput) {
            item.mustInput = mustInput;
            return this;
        }

        public Builder readonly(boolean readonly) {
            item.readonly = readonly;
            return this;
        }

        public Builder minValueNum(int minValueNum) {
            item.minValueNum = minValueNum;
            return this;
        }

        public Builder maxValueNum(int maxValueNum) {
            item.maxValueNum = maxValueNum;
            return this;
        }

        public Builder inputType(String inputType) {
            item.inputType = inputType;
            return this;
        }

        /**
         * BankPropertyConfigType / BusinessPropertyConfigType 的 name，决定配置界面上的分组。
         */
        public Builder type(String type) {
            item.type = type;
            return this;
        }

        public Builder checkers(List<Predicate<String>> checkers) {
            item.checkers = checkers;
            return this;
        }

        /**
         * Performs no checks; unset fields keep Java defaults, for example null checkers and 0 for
         * both value counts.
         */
        public PropertyConfigItem build() {
            return item;
        }
    }
}
