package kd.ebg.receipt.formplugin.plugin.match;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.common.constant.CosmicConstants;

/**
 * The match rule being edited on the match rule page; kept as JSON in the page cache. The rule
 * text is the define params joined by "-"; the mappings give, for each define param, the field
 * it is read from on the receipt side and on the detail side.
 */
public class MatchRule {

    private String id;
    private String name;
    private String rule;
    private String type;
    private String bankVersion;
    /**
     * Kept in insertion order and free of duplicates when filled through addDefineParam.
     */
    private List<String> defineParams = new ArrayList<>(16);
    /**
     * A LinkedHashMap keeps the order in which keys were first put. Putting an existing key again
     * replaces its value but keeps its position.
     */
    private Map<String, String> receiptMapping = new LinkedHashMap<>(16);
    private Map<String, String> detailMapping = new LinkedHashMap<>(16);

    /**
     * The common params every rule starts with, in grid order.
     */
    public static List<String> getCommonParams() {
        // Arrays.asList returns a fixed-size view over the shared constant array. add or remove
        // throws UnsupportedOperationException, and set writes into the constant itself.
        return Arrays.asList(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY);
    }

    /**
     * Adds a define param once; a param already added is kept where it is.
     */
    public void addDefineParam(String param) {
        // The duplicate check uses equals, so a null param is also added only once.
        if (!defineParams.contains(param)) {
            defineParams.add(param);
        }
    }

    public void addReceiptParam(String defineParam, String receiptParam) {
        // A second mapping for the same define param replaces the first.
        receiptMapping.put(defineParam, receiptParam);
    }

    public void addDetailParam(String defineParam, String detailParam) {
        detailMapping.put(defineParam, detailParam);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public List<String> getDefineParams() {
        return defineParams;
    }

    public void setDefineParams(List<String> defineParams) {
        // The list is stored as given, not copied. addDefineParam then changes the caller's list,
        // and it throws on a fixed-size list such as getCommonParams().
        this.defineParams = defineParams;
    }

    public Map<String, String> getReceiptMapping() {
        return receiptMapping;
    }

    public void setReceiptMapping(Map<String, String> receiptMapping) {
        this.receiptMapping = receiptMapping;
    }

    public Map<String, String> getDetailMapping() {
        return detailMapping;
    }

    public void setDetailMapping(Map<String, String> detailMapping) {
        this.detailMapping = detailMapping;
    }
}
