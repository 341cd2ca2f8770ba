/*
 * Enumerates the four string-matching rules a route can use. Each rule pairs a stable key, a
 * localized display name and a predicate lambda. Callers resolve a rule from text with
 * getMatchType, then test a candidate string with match.
 */
package kd.ebg.receipt.common.framework.route;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.utils.StrUtil;

public enum RouteMatchType {

    /**
     * Every predicate returns false when either string is null, empty or blank, so no rule matches
     * an empty configuration value. Otherwise EQUALS needs an exact, case-sensitive match.
     */
    EQUALS("equals", new MultiLangEnumBridge("相等","RouteMatchType_0","ebg-receipt-common"), (matchValue, toMatchedStr) -> {
        return StrUtil.isNotBlank(matchValue) && StrUtil.isNotBlank(toMatchedStr) && matchValue.equals(toMatchedStr);
    }),

    /**
     * Argument order matters: matchValue is the pattern and toMatchedStr is the tested text, so
     * START_WITH.match("ab", "abc") is true but match("abc", "ab") is false.
     */
    START_WITH("startWith", new MultiLangEnumBridge("前缀","RouteMatchType_1","ebg-receipt-common"), (matchValue, toMatchedStr) -> StrUtil.isNotBlank(matchValue) && StrUtil.isNotBlank(toMatchedStr) && toMatchedStr.startsWith(matchValue)),

    END_WITH("endWith", new MultiLangEnumBridge("后缀","RouteMatchType_2","ebg-receipt-common"), (matchValue, toMatchedStr) -> StrUtil.isNotBlank(matchValue) && StrUtil.isNotBlank(toMatchedStr) && toMatchedStr.endsWith(matchValue)),

    CONTAINS("contains", new MultiLangEnumBridge("包含","RouteMatchType_3","ebg-receipt-common"), (matchValue, toMatchedStr) -> StrUtil.isNotBlank(matchValue) && StrUtil.isNotBlank(toMatchedStr) && toMatchedStr.contains(matchValue));


    /**
     * Match方法
     */
    private RouteMatch match;
    private String matchTypeName;

    private MultiLangEnumBridge matchTypeNameCN;

    RouteMatchType(String matchTypeName, MultiLangEnumBridge matchTypeNameCN, RouteMatch match) {
        this.matchTypeNameCN = matchTypeNameCN;
        this.matchTypeName = matchTypeName;
        this.match = match;
    }

    @FunctionalInterface
    interface RouteMatch {
        boolean match(String matchValue, String toMatchedStr);
    }

    public boolean match(String matchValue, String toMatchedStr) {
        return this.match.match(matchValue, toMatchedStr);
    }

    public String getMatchTypeName() {
        return matchTypeName;
    }

    public String getMatchTypeNameCN() {
        return matchTypeNameCN.loadKDString();
    }

    /**
     * Accepts the key, the localized name, or the constant name ignoring case, so "startWith",
     * "START_WITH" and "start_with" all give START_WITH. Constants are checked in declaration
     * order, and a null or unknown name falls through every check and throws.
     */
    public static RouteMatchType getMatchType(String matchTypeName) {
        for (RouteMatchType type : RouteMatchType.values()) {
            if (type.matchTypeName.equals(matchTypeName) ||
                    type.matchTypeNameCN.loadKDString().equals(matchTypeName) ||
                    type.name().equalsIgnoreCase(matchTypeName)) {
                return type;
            }
        }
        throw new NullPointerException(new MultiLangEnumBridge("不支持的路由匹配类型 : ","RouteMatchType_4","ebg-receipt-common") + matchTypeName);
    }
}
