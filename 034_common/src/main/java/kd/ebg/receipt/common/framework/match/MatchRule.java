/*
 * Builds match codes that pair bank receipts with transaction details. loadRule assembles a Rule
 * from default fields, the bank plugin's mappings and the tenant's stored rule and parameters.
 * getReceiptMatchRule exposes that rule, getDetailJsonWithStructuredData flattens a bank XML node
 * into JSON with match-field aliases, and getReceiptMatchNo joins the field values into a code.
 * The last two take the bank version from the current thread's EBContext, so it must be set first;
 * without it only the defaults apply. Every call rebuilds the rule.
 */
package kd.ebg.receipt.common.framework.match;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.receipt.common.constant.CosmicConstants;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.EBCMatchParamService;
import kd.ebg.receipt.common.framework.services.receipt.EBCMatchRuleService;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.jdom.Element;

/**
 * 回单与交易明细的匹配规则
 * 规则是以 '-' 连接的匹配字段，如 accNo-oppAccNo-transDate-Amount-cdFlag-serialNo，
 * 回单和明细各自按规则取字段值拼成匹配码，匹配码相同即视为同一笔交易。
 * 规则来源：租户为银行版本自定义的规则（receipt_bd_match_rule），其次是通用规则，
 * 都没有时使用银行插件给出的默认映射（BankMetaDataCollector.getDetailNoRule）和默认字段。
 */
public class MatchRule {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(MatchRule.class);

    /**
     * getReceiptMatchRule 结果中保存规则本身的键
     */
    public static final String BASE_MATCH_RULE = "baseMatchRule";

    private static final MatchRule instance = new MatchRule();

    public static MatchRule getInstance() {
        return instance;
    }

    /**
     * 回单匹配规则：baseMatchRule -> 规则，其余为 匹配字段 -> 回单字段名。
     * 每次返回新的 Map，调用方可以修改。
     */
    public Map<String, String> getReceiptMatchRule(String bankVersion) {
        Rule rule = loadRule(bankVersion);
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put(BASE_MATCH_RULE, rule.rule);
        result.putAll(rule.receiptMapping);
        return result;
    }

    /**
     * 把银行明细（或回单）报文节点转换为匹配用的 json：
     * 节点下所有叶子节点按 名称 -> 文本 放入，再按交易明细映射把银行字段值放到对应的匹配字段下。
     */
    public String getDetailJsonWithStructuredData(Element element) {
        // The true flag makes fastjson keep insertion order, so leaves appear in document order.
        JSONObject jsonObject = new JSONObject(true);
        putLeaves(jsonObject, element);
        Rule rule = loadRule(currentBankVersion());
        for (Map.Entry<String, String> entry : rule.detailMapping.entrySet()) {
            String param = entry.getKey();
            String field = entry.getValue();
            // Adds an alias only when the mapped bank field exists and differs; e.g. oppAccNo
            // mapped to RecAccNo with a leaf RecAccNo of 622 adds oppAccNo 622, replacing any leaf
            // already named oppAccNo.
            if (field != null && !field.equals(param) && jsonObject.containsKey(field)) {
                jsonObject.put(param, jsonObject.getString(field));
            }
        }
        return jsonObject.toJSONString();
    }

    /**
     * 按当前银行版本的规则生成匹配码：各匹配字段的值以 '-' 连接，空值用 "e" 代替。
     * accNo、transDate（yyyyMMdd）取参数，其余字段从 json 中取。
     */
    public String getReceiptMatchNo(String accNo, String transDate, String json) {
        Rule rule = loadRule(currentBankVersion());
        // A blank json leaves every field not passed as an argument empty.
        JSONObject jsonObject = isBlank(json) ? new JSONObject() : JSONObject.parseObject(json);
        StringBuilder matchNo = new StringBuilder();
        String[] params = rule.rule.split(String.valueOf(CosmicConstants.MATCH_APPEND_CHAR));
        for (int i = 0; i < params.length; i++) {
            // Trimming tolerates spaces around the separators in a stored rule.
            String param = params[i].trim();
            String value;
            // The first and third default keys are filled from the arguments, never from the json.
            if (CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0].equals(param)) {
                value = accNo;
            } else if (CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2].equals(param)) {
                value = transDate;
            } else {
                value = jsonObject.getString(param);
                // Lookup order: the match field's own name, then the receipt field it maps to,
                // then the detail field, so the same method serves receipt json and json from
                // getDetailJsonWithStructuredData.
                if (isBlank(value) && rule.receiptMapping.containsKey(param)) {
                    value = jsonObject.getString(rule.receiptMapping.get(param));
                }
                if (isBlank(value) && rule.detailMapping.containsKey(param)) {
                    value = jsonObject.getString(rule.detailMapping.get(param));
                }
            }
            if (i > 0) {
                matchNo.append(CosmicConstants.MATCH_APPEND_CHAR);
            }
            // For rule accNo-oppAccNo-transDate with accNo 1001, no oppAccNo in the json and date
            // d, the code is 1001, MATCH_EMPTY and d joined by the separator: one slot per rule
            // field, always.
            matchNo.append(isBlank(value) ? CosmicConstants.MATCH_EMPTY : value.trim());
        }
        return matchNo.toString();
    }

    private String currentBankVersion() {
        EBContext context = EBContext.getLoggerContext();
        return context == null ? null : context.getBankVersionID();
    }

    /**
     * 规则：默认字段与银行插件映射，再由租户保存的规则和参数覆盖
     */
    private Rule loadRule(String bankVersion) {
        // Baseline: every default key joined by the separator, each mapped to itself for receipts
        // and details.
        Rule rule = new Rule();
        rule.rule = String.join(String.valueOf(CosmicConstants.MATCH_APPEND_CHAR), CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY);
        for (String param : CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY) {
            rule.receiptMapping.put(param, param);
            rule.detailMapping.put(param, param);
        }
        // Without a bank version only the baseline is used, which is what both code-building
        // methods get when no context is set.
        if (bankVersion == null) {
            return rule;
        }
        BankBundleManager bankBundleManager = BankBundleManager.getInstance();
        if (bankBundleManager != null) {
            Map<String, Map<String, String>> detailNoRule = bankBundleManager.getDetailNoRule(bankVersion);
            if (detailNoRule != null) {
                // The plugin's two maps are merged over the identity mappings, so a plugin entry
                // replaces only the keys it names.
                if (detailNoRule.get(CosmicConstants.RECEIPT_RULE_DEFAULT_KEY) != null) {
                    rule.receiptMapping.putAll(detailNoRule.get(CosmicConstants.RECEIPT_RULE_DEFAULT_KEY));
                }
                if (detailNoRule.get(CosmicConstants.TRADE_RULE_DEFAULT_KEY) != null) {
                    rule.detailMapping.putAll(detailNoRule.get(CosmicConstants.TRADE_RULE_DEFAULT_KEY));
                }
            }
        }
        EBCMatchRuleService matchRuleService = SpringContextUtil.getBean(EBCMatchRuleService.class);
        EBCMatchParamService matchParamService = SpringContextUtil.getBean(EBCMatchParamService.class);
        // When either service bean is unavailable, the plugin-level rule is returned.
        if (matchRuleService == null || matchParamService == null) {
            return rule;
        }
        try {
            DynamicObject ruleObject = matchRuleService.findMatchRule(bankVersion);
            if (ruleObject != null) {
                // A blank stored rule keeps the earlier rule, while its parameters still override
                // the mappings.
                if (!isBlank(ruleObject.getString("match_rule"))) {
                    rule.rule = ruleObject.getString("match_rule").trim();
                }
                DynamicObject[] params = matchParamService.findByRefId(ruleObject.getString("id"));
                if (params != null) {
                    for (DynamicObject param : params) {
                        String number = param.getString("number");
                        // Rows without a number cannot name a match field and are skipped; receipt
                        // and detail columns apply independently, each only when non-blank.
                        if (isBlank(number)) {
                            continue;
                        }
                        if (!isBlank(param.getString("receipt_param"))) {
                            rule.receiptMapping.put(number, param.getString("receipt_param").trim());
                        }
                        if (!isBlank(param.getString("detail_param"))) {
                            rule.detailMapping.put(number, param.getString("detail_param").trim());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the rule built so far is returned, including overrides applied before
            // the failure.
            logger.error("加载银行版本" + bankVersion + "的匹配规则失败，使用默认规则：" + e.getMessage(), e);
        }
        return rule;
    }

    /**
     * Depth-first over nested elements; only leaves become entries and the first leaf of a name
     * wins, so later repeats of a tag are dropped.
     */
    private static void putLeaves(JSONObject jsonObject, Element element) {
        List<?> children = element.getChildren();
        for (Object child : children) {
            Element childElement = (Element) child;
            if (childElement.getChildren().isEmpty()) {
                if (!jsonObject.containsKey(childElement.getName())) {
                    jsonObject.put(childElement.getName(), childElement.getTextTrim());
                }
            } else {
                putLeaves(jsonObject, childElement);
            }
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * One loaded rule: the separator-joined field list plus two maps from match field to receipt
     * field and to bank detail field.
     */
    private static class Rule {
        private String rule;
        private final Map<String, String> receiptMapping = new LinkedHashMap<>(16);
        private final Map<String, String> detailMapping = new LinkedHashMap<>(16);
    }
}
