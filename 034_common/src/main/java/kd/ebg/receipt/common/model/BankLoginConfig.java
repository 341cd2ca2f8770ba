/*
 * Describes one configurable parameter of a bank login: its key, current value, option lists,
 * display name and description. It also holds the constraints a form applies: read-only, nullable,
 * maximum length, numeric range and input type. The set2 methods return this so a definition is
 * built in one chain; for example set2IntegerPort().set2Nullable() gives an integer input limited
 * to 0 through 65535 that may be left empty. The input-type and maximum-length getters fill in
 * text and 50 when unset and keep those values.
 */
package kd.ebg.receipt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.persistence.Transient;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.framework.properties.ConfigInputType;

public class BankLoginConfig {

    private String id;
    private BankLoginConfigKey key;
    private String bankConfigValue;
    private List<String> sourceValues;
    private List<String> sourceNames;

    private String bankConfigName;
    /**
     * These boxed flags stay null until set, and the set2 helpers only ever set them to true.
     */
    private Boolean readOnly;
    private Boolean nullable;
    private String desc;
    private String type;
    private Integer maxLength;
    // 最小值
    private Integer minValueNum;
    // 最大值
    private Integer maxValueNum;
    /**
     * inputType 系统参数表的输入类型
     */
    @Transient
    private String inputType;

    // 多语言支持
    private List<MultiLangEnumBridge> mlSourceNames;
    private MultiLangEnumBridge mlBankConfigName;
    private List<MultiLangEnumBridge> mlDesc;

    @JsonIgnore
    public BankLoginConfig set2ReadOnly() {
        this.readOnly = true;
        return this;

    }

    public BankLoginConfig set2InputType(String inputType) {
        this.inputType = inputType;
        return this;

    }

    /**
     * Sets the input type from ConfigInputType.INTEGER and the range 0 to Integer.MAX_VALUE - 1,
     * that is 2147483646.
     */
    public BankLoginConfig set2Integer() {
        this.inputType = ConfigInputType.INTEGER.getInputType();
        this.minValueNum = 0;
        this.maxValueNum = Integer.MAX_VALUE -1;
        return this;

    }

    // 端口最大65535
    public BankLoginConfig set2IntegerPort() {
        this.inputType = ConfigInputType.INTEGER.getInputType();
        this.minValueNum = 0;
        this.maxValueNum = 65535;
        return this;

    }

    /**
     * Call this after set2Integer or set2IntegerPort, because those reset both bounds; it leaves
     * the input type as it is.
     */
    public BankLoginConfig set2MinValueNum(Integer minValueNum) {
        this.minValueNum = minValueNum;
        return this;

    }

    /**
     * Takes an int, unlike setMaxValueNum, so a null bound can only come through the plain setter.
     */
    public BankLoginConfig set2MaxValueNum(int maxValueNum) {
        this.maxValueNum = maxValueNum;
        return this;

    }

    @JsonIgnore
    public BankLoginConfig set2Nullable() {
        this.nullable = true;
        return this;

    }

    /**
     * Unlike a plain setter it returns this, so it can sit inside a chain.
     */
    @JsonIgnore
    public BankLoginConfig setDesc(String desc) {
        this.desc = desc;
        return this;

    }
    public BankLoginConfig(){}
    @JsonIgnore
    public BankLoginConfig set2password() {
        this.inputType = "password";
        return this;

    }

    /**
     * The text default is written back, so the field is no longer null after the first read.
     */
    public String getInputType() {
        if (this.inputType == null) {
            this.inputType = "text";
        }
        return this.inputType;
    }

    /**
     * An unset length becomes 50 and is stored; the int return means callers never see null.
     */
    public int getMaxLength() {
        if (maxLength == null) {
            this.maxLength = 50;
        }
        return this.maxLength;
    }

    public Integer getMinValueNum() {
        return minValueNum;
    }

    public void setMinValueNum(Integer minValueNum) {
        this.minValueNum = minValueNum;
    }

    public Integer getMaxValueNum() {
        return maxValueNum;
    }

    public void setMaxValueNum(Integer maxValueNum) {
        this.maxValueNum = maxValueNum;
    }

    public BankLoginConfigKey getKey() {
        return key;
    }

    public void setKey(BankLoginConfigKey key) {
        this.key = key;
    }

    public String getBankConfigValue() {
        return bankConfigValue;
    }

    public void setBankConfigValue(String bankConfigValue) {
        this.bankConfigValue = bankConfigValue;
    }

    public String getBankConfigName() {
        return bankConfigName;
    }

    public void setBankConfigName(String bankConfigName) {
        this.bankConfigName = bankConfigName;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }

    public String getDesc() {
        return desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns this for chaining, while the other plain setters return void.
     */
    public BankLoginConfig setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public List<String> getSourceValues() {
        return sourceValues;
    }

    public void setSourceValues(List<String> sourceValues) {
        this.sourceValues = sourceValues;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public MultiLangEnumBridge getMlBankConfigName() {
        return mlBankConfigName;
    }

    public void setMlBankConfigName(MultiLangEnumBridge mlBankConfigName) {
        this.mlBankConfigName = mlBankConfigName;
    }

    public List<MultiLangEnumBridge> getMlDesc() {
        return mlDesc;
    }

    public void setMlDesc(List<MultiLangEnumBridge> mlDesc) {
        this.mlDesc = mlDesc;
    }
}
