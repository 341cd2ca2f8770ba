/*
 * Works out which fields a parsed receipt must carry and reports the ones that are missing.
 * selectMustFiledByBankVersion starts from the bank version's match rule in MatchRule. It removes
 * baseMatchRule and every default match-rule key, then adds the common fields from
 * filterMustCommonByParserRegister. That method probes the bank version's IFileInfo parser and
 * caches the result per account and bank version in a static map. isDefectByMatchNo checks a
 * receipt's JSON against such a field map.
 */
package kd.ebg.receipt.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.constant.CosmicConstants;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.match.MatchRule;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

public class ReceiptMatchUtils {
    /**
     * Instance field, used by filterMustCommonByParserRegister to log failed field probes.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptMatchUtils.class);

    /**
     * Keyed as "<accountId>-<bankVersion>-common". Nothing in this class removes entries, so a
     * computed map is reused for every later call with the same key.
     */
    public static Map<String/*账套ID-银行版本号*/, Map<String/*字段名称*/, String/*字段名*/>> bankVersionCommonParams = Maps.newHashMapWithExpectedSize(16);
    private static ReceiptMatchUtils instance;

    /**
     * Lazily creates the one shared instance; the synchronized method stops two threads from each
     * creating one.
     */
    public static synchronized ReceiptMatchUtils getInstance() {
        if (instance == null) {
            instance = new ReceiptMatchUtils();
        }
        return instance;
    }

    /**
     * 根据 matchNo 字段的返回值验证单据是否缺陷
     *
     * @param jsonStr          解析得到json字符串
     * @param receiptParamsMap 必填字段
     * @return null 无缺陷，有缺陷返回缺陷消息
     */
    public String isDefectByMatchNo(String jsonStr, Map<String/* 字段名称*/, String/* 字段名*/> receiptParamsMap) {
        // Only the map's keys are used. A field passes when the JSON contains the key with a value
        // that is neither empty nor the literal "e". Every other key adds one localized message
        // with the key filled in. With keys {amount, cdFlag} and JSON {"amount":"e"}, both keys
        // are reported.
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        StringBuilder defectMsg = new StringBuilder();

        for (Map.Entry<String, String> entry : receiptParamsMap.entrySet()) {
            String key = entry.getKey();
            if (jsonObject.containsKey(key)
                    && !StringUtils.isEmpty(jsonObject.getString(key))
                    && !Objects.equals("e", jsonObject.getString(key))) {
                continue;
            }
            defectMsg.append(String.format(
                    ResManager.loadKDString("字段：{%s}的值缺失;",
                    "ReceiptMatchUtils_1",
                            "ebg-receipt-common", new Object[0]), key));
        }
        if (defectMsg.length() > 0) {
            return defectMsg.toString();
        }
        return null;
    }

    /**
     * 通用必填字段，
     * 根据银行版本的解析注册器判断可解析的字段来返回，
     * 解析出错的字段也视为必填
     * <p>
     * 结果按账套和银行版本缓存
     *
     * @return 公共必填字段
     */
    public Map<String/* 字段key*/, String/* 字段名*/> filterMustCommonByParserRegister(String bankVersion) {
        // The cache is read before any parser work, so the parser probes run only on the first
        // call for each account and bank version.
        String key = String.format("%s-%s-common", RequestContext.get().getAccountId(), bankVersion);
        if (bankVersionCommonParams.containsKey(key) && bankVersionCommonParams.get(key) != null) {
            return bankVersionCommonParams.get(key);
        }
        Map<String, String> result = Maps.newHashMapWithExpectedSize(6);

        //默认添加的必填字段
        result.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5]);
        //获取解析注册器
        FileParserRegister fileParserRegister = SpringContextUtil.getBean(FileParserRegister.class);
        // The parser is looked up from the bank version and a fixed file name; only its field
        // getters are called here.
        IFileInfo iFileInfo = fileParserRegister.getFileInfo(bankVersion, "xxx.pfd");

        /*金额字段 */
        try {
            String value = iFileInfo.getAmount();
            if (!Objects.equals(value, "e")) {
                result.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3]);
            }
        } catch (Exception e) {
            logger.error("解析金额字段错误：" + e.getMessage(), e);
            result.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3]);
        }

        /*借贷标志 */
        try {
            String value = iFileInfo.getCdFlag();
            if (!Objects.equals(value, "e")) {
                result.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4]);
            }
        } catch (Exception e) {
            logger.error("解析金额字段错误：" + e.getMessage(), e);
            result.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4]);
        }


        /*对方账号 */
        try {
            String value = iFileInfo.getOppAccNo();
            if (!Objects.equals(value, "e")) {
                result.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1]);
            }
        } catch (Exception e) {
            logger.error("解析金额字段错误：" + e.getMessage(), e);
            result.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1]);
        }


        // The map is cached before it is returned, so callers that modify it also change what
        // later calls receive.
        bankVersionCommonParams.put(key, result);
        return result;
    }


    /**
     * Every default key is removed first, and the common map then adds back the ones the parser
     * supports, overwriting any entry with the same key. A rule {baseMatchRule, key5, custom}
     * becomes {custom} plus the common fields.
     */
    public Map<String/* 字段key*/, String/* 字段名*/> selectMustFiledByBankVersion(String bankVersion) {
        Map<String, String> matchRule = MatchRule.getInstance().getReceiptMatchRule(bankVersion);
        matchRule.remove("baseMatchRule");
        for (String key : CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY) {
            matchRule.remove(key);
        }
        Map<String, String> commonByParserRegister = filterMustCommonByParserRegister(bankVersion);
        matchRule.putAll(commonByParserRegister);
        return matchRule;
    }

}
