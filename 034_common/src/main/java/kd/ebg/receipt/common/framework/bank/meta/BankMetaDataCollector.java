/*
 * Defines what each bank's metadata provider must supply: version info, login configuration
 * entries, service and sequence-ID implementation classes, and dynamic properties. Default methods
 * give fallbacks that a bank can override. These are no other configs, a null list of extended
 * version infos, showInJdy false, achieve-way settings shown, no today-receipt support, and an
 * identity match-rule map.
 */
package kd.ebg.receipt.common.framework.bank.meta;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.ebg.receipt.common.constant.CosmicConstants;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * 元数据规范，银行所有的元数据都要实现该接口
 * 包括版本信息、登录配置信息，绑定的具体服务类等内容
 */
public interface BankMetaDataCollector {

    /**
     * 收集版本信息
     * @return
     */
    BankVersionMetaInfo getBankVersionMetaInfo();

    /**
     * 收集登录配置信息
     * @return
     */
    List<BankLoginConfig> getBankLoginConfig();

    /**
     * 其他银行配置
     * @return
     */
    public default List<BankConfig> getBankConfig() {
        // Returns a new mutable empty list, so a bank with no other configs contributes no
        // entries.
        return Lists.newArrayList();
    }


    List<Class<? extends IBankService>> getBizImplClasses();

    /**
     * 收集批次流水号生成实现类
     * @return
     */
    List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses();

    /**
     * 收集明细流水号生成实现类
     * @return
     */
    List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses();

    /**
     * 动态属性
     * @return
     */
    BankPropertyConfig getPropertyConfig();

    /**
     * 添加银企互联的版本信息
     * @return
     */
    default List<BankVersionMetaInfo> getBankVersionExtMetaInfos(){
        // Returns null, not an empty list, so callers must check for null unless the bank
        // overrides this.
        return null;
    }

    /**
     * 是否在互联科云展示
     */
    public default boolean showInJdy() {
        return false;
    }

    /**
     * 是否展示回单获取方式配置，默认 true
     * @return
     */
    default boolean showAchieveWay() {
        return true;
    }

    /**
     * 是否支持当日回单获取接口
     * @return
     */
    default boolean isSupportTodayReceipt() {
        return false;
    }

    /**
     * 匹配规则
     * 默认 trade_default 与 receipt_default 共用同一映射，每个匹配参数映射为其自身
     * @return
     */
    default Map<String, Map<String,String>> getDetailNoRule() {
        // 初次给个默认的映射关系
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(8);
        // One map instance is stored under both keys, so a change made through trade_default also
        // shows under receipt_default.
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(8);
        for (String name : CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY) {
            // Each default match-rule parameter key maps to itself, so a key k is stored as k ->
            // k.
            ruleMap.put(name, name);
        }

        result.put("trade_default",ruleMap);
        result.put("receipt_default",ruleMap);
        return result;
    }
}
