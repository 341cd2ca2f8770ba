/*
 * Holds one rule and decides by plain substring containment whether a raw message hits it;
 * getPattern hands the template back for the caller to fill.
 */
package kd.ebg.receipt.common.model.exception;

/**
 * 异常治理规则：按业务类型和异常类别配置。异常信息包含关键字 keyword 时，
 * 用 pattern（含 "{}" 占位符）生成展示给用户的提示。
 */
public class ExceptionGov {

    private String bizType;
    private String expType;
    private String keyword;
    private String pattern;

    /**
     * 原始异常信息是否命中本规则（包含关键字）；信息或关键字为空时不命中。
     */
    public boolean match(String exceptionMsg) {
        // The empty check matters because String.contains("") is true for every message, so
        // without it a blank keyword would match everything.
        if (exceptionMsg == null || keyword == null || keyword.isEmpty()) {
            return false;
        }
        return exceptionMsg.contains(keyword);
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
