package kd.ebg.receipt.formplugin.plugin.common;

/**
 * The common match-rule params and the fixed grid row each one occupies on the match rule page,
 * in the order of CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY.
 */
public enum CommonFieldIndexEnum {
    /**
     * index is the fixed grid row of the param, so it must follow the order of
     * DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY.
     */
    ACC_NO("accNo", 0),
    OPP_ACC_NO("oppAccNo", 1),
    TRANS_DATE("transDate", 2),
    /**
     * "Amount" is capitalised, unlike the other names, and the lookup compares names
     * case-sensitively.
     */
    AMOUNT("Amount", 3),
    CD_FLAG("cdFlag", 4),
    SERIAL_NO("serialNo", 5);

    private final String paramName;
    private final int index;

    CommonFieldIndexEnum(String paramName, int index) {
        this.paramName = paramName;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The common param of that name, null when the name is not a common param.
     */
    public static CommonFieldIndexEnum getCompareEnumByName(String name) {
        // Exact match on paramName. A null name matches nothing and gives null.
        for (CommonFieldIndexEnum value : values()) {
            if (value.paramName.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
