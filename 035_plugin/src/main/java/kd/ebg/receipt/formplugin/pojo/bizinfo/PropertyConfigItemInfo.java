/*
 * Carries one parameter's definition from the business property config to the config page.
 * InfoService fills every field from a PropertyConfigItem. The plain and ml* fields come in pairs,
 * such as name and mlName, and FieldUtil's helpers take one pair at a time and prefer the
 * localized side when it is present.
 */
package kd.ebg.receipt.formplugin.pojo.bizinfo;

import java.util.List;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

/**
 * One parameter as the config page shows it. type is a BusinessPropertyConfigType name (the panel
 * it goes in), inputType a ConfigInputType value (its editor).
 */
public class PropertyConfigItemInfo {

    /**
     * The parameter's id, copied by InfoService from the config item's key.
     */
    private String key;
    private String name;
    /**
     * When not null, FieldUtil.getName shows its loaded text and ignores name.
     */
    private MultiLangEnumBridge mlName;
    private String desc;
    /**
     * One bridge per description line. FieldUtil.getDesc joins their texts with newlines, so desc
     * is shown only when this list is null or empty.
     */
    private List<MultiLangEnumBridge> mlDesc;
    /**
     * Combo captions, paired by position with sourceValues. In FieldUtil.createComboField a
     * caption with no value at its position is stored as its own value.
     */
    private List<String> sourceNames;
    private List<MultiLangEnumBridge> mlSourceNames;
    /**
     * Stored values of the combo choices. Values past the end of sourceNames get no choice.
     */
    private List<String> sourceValues;
    /**
     * FieldUtil.getDefaultValue turns a null here into an empty list. A non-empty mlDefaultValues
     * takes precedence over this list.
     */
    private List<String> defaultValues;
    private List<MultiLangEnumBridge> mlDefaultValues;
    private String type;
    private String inputType;
    /**
     * Both flags stay false unless set. InfoService copies them from the config item.
     */
    private boolean readonly;
    private boolean mustInput;
    /**
     * An int range for integer editors, 0 and 0 unless set. Both ends 0 means no range for
     * FieldUtil.setIntegerFieldApDataScope.
     */
    private int minValueNum;
    private int maxValueNum;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MultiLangEnumBridge getMlName() {
        return mlName;
    }

    public void setMlName(MultiLangEnumBridge mlName) {
        this.mlName = mlName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<MultiLangEnumBridge> getMlDesc() {
        return mlDesc;
    }

    public void setMlDesc(List<MultiLangEnumBridge> mlDesc) {
        this.mlDesc = mlDesc;
    }

    public List<String> getSourceNames() {
        return sourceNames;
    }

    public void setSourceNames(List<String> sourceNames) {
        this.sourceNames = sourceNames;
    }

    public List<MultiLangEnumBridge> getMlSourceNames() {
        return mlSourceNames;
    }

    public void setMlSourceNames(List<MultiLangEnumBridge> mlSourceNames) {
        this.mlSourceNames = mlSourceNames;
    }

    public List<String> getSourceValues() {
        return sourceValues;
    }

    public void setSourceValues(List<String> sourceValues) {
        this.sourceValues = sourceValues;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<String> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public List<MultiLangEnumBridge> getMlDefaultValues() {
        return mlDefaultValues;
    }

    public void setMlDefaultValues(List<MultiLangEnumBridge> mlDefaultValues) {
        this.mlDefaultValues = mlDefaultValues;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public int getMinValueNum() {
        return minValueNum;
    }

    public void setMinValueNum(int minValueNum) {
        this.minValueNum = minValueNum;
    }

    public int getMaxValueNum() {
        return maxValueNum;
    }

    public void setMaxValueNum(int maxValueNum) {
        this.maxValueNum = maxValueNum;
    }
}
