/*
 * Spring singleton, reached through getInstance, that indexes bank plugins by version id. init
 * scans the subclasses of BankMetaDataCollector, creates each concrete one with its no-argument
 * constructor and registers it; a plugin that fails to load is logged and skipped. register stores
 * the collector's login config, bank config, service class list and default rule map under its
 * main version id and under each of its extension version ids. getImpl walks that class list in
 * order and returns a fresh instance of the first class that implements the requested interface
 * and accepts the request. The other lookups answer null or an empty list for null or unknown ids,
 * while getImpl throws.
 */
package kd.ebg.receipt.common.framework.frame;

import com.google.common.collect.Lists;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.atomic.IMatch;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.model.BankConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;
import kd.ebg.receipt.common.utils.ReflectUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Component;

/**
 * 银行插件管理器
 * 启动时扫描所有银行插件的元数据（BankMetaDataCollector 实现类），按银行版本号登记
 * 版本信息、登录配置、银行配置、业务实现类和默认匹配规则；
 * 业务处理时按银行版本号和业务接口选出能处理当前请求的实现类。
 */
@Component
public class BankBundleManager {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankBundleManager.class);

    /**
     * 银行版本号 -> 版本信息
     */
    private final Map<String, BankVersionMetaInfo> versionInfoMap = new ConcurrentHashMap<>(64);
    /**
     * 银行版本号 -> 银行登录配置
     */
    private final Map<String, List<BankLoginConfig>> bankLoginConfigMap = new ConcurrentHashMap<>(64);
    /**
     * 银行版本号 -> 其他银行配置
     */
    private final Map<String, List<BankConfig>> bankConfigMap = new ConcurrentHashMap<>(64);
    /**
     * 银行版本号 -> 业务实现类，保持插件中登记的顺序
     */
    private final Map<String, List<Class<? extends IBankService>>> bizImplClassMap = new ConcurrentHashMap<>(64);
    /**
     * 银行版本号 -> 默认匹配规则（trade_default / receipt_default）
     */
    private final Map<String, Map<String, Map<String, String>>> detailNoRuleMap = new ConcurrentHashMap<>(64);

    /**
     * 非spring管理的java类 获取bean
     */
    public static BankBundleManager getInstance() {
        // Needed by code not created by Spring; it returns whatever bean SpringContextUtil
        // resolves.
        return SpringContextUtil.getBean(BankBundleManager.class);
    }

    /**
     * 加载银行插件
     */
    public synchronized void init() {
        // synchronized keeps two init calls from interleaving. A second init finds each main id
        // already present, so register returns early and no entry is replaced.
        Set<Class<?>> collectorClasses = ReflectUtil.getSubTypesOf(BankMetaDataCollector.class);
        for (Class<?> clazz : collectorClasses) {
            // Interfaces and abstract classes cannot be instantiated, so only concrete collectors
            // are created.
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                continue;
            }
            try {
                // A collector without an accessible no-argument constructor fails here and lands
                // in the catch below.
                BankMetaDataCollector collector = (BankMetaDataCollector) clazz.getDeclaredConstructor().newInstance();
                register(collector);
            } catch (Exception e) {
                // Catching Exception lets one broken plugin fail without stopping the rest; an
                // Error such as NoClassDefFoundError is not caught and ends init.
                logger.error("加载银行插件" + clazz.getName() + "失败：" + e.getMessage(), e);
            }
        }
        logger.info("银行插件加载完成，共{}个银行版本：{}", versionInfoMap.size(), versionInfoMap.keySet());
    }

    private void register(BankMetaDataCollector collector) {
        BankVersionMetaInfo versionInfo = collector.getBankVersionMetaInfo();
        // A collector whose info has no version id is dropped with a warning, since every map is
        // keyed by that id.
        if (versionInfo == null || versionInfo.getBankVersionID() == null || versionInfo.getBankVersionID().isEmpty()) {
            logger.warn("银行插件{}未提供银行版本号，忽略", collector.getClass().getName());
            return;
        }
        String bankVersionId = versionInfo.getBankVersionID();
        // The first collector registered for an id wins; which one that is depends on the order in
        // which the scan returns classes.
        if (versionInfoMap.containsKey(bankVersionId)) {
            logger.warn("银行版本{}重复登记，忽略插件{}", bankVersionId, collector.getClass().getName());
            return;
        }

        // Each collector getter is called once, and its results are shared by every version id
        // this collector registers.
        List<BankLoginConfig> bankLoginConfigs = collector.getBankLoginConfig();
        List<BankConfig> bankConfigs = collector.getBankConfig();
        List<Class<? extends IBankService>> bizImplClasses = collector.getBizImplClasses();
        Map<String, Map<String, String>> detailNoRule = collector.getDetailNoRule();

        // The main info goes first in the list, followed by any extension infos.
        List<BankVersionMetaInfo> versionInfos = Lists.newArrayList(versionInfo);
        List<BankVersionMetaInfo> extVersionInfos = collector.getBankVersionExtMetaInfos();
        if (extVersionInfos != null) {
            versionInfos.addAll(extVersionInfos);
        }
        for (BankVersionMetaInfo info : versionInfos) {
            String versionId = info.getBankVersionID();
            // Empty ids are skipped, and so is any extension id already present, whether from
            // another collector or earlier in this list; the main id always passes because it was
            // checked above. Example: main "B1" with extensions "B1X" and "B2", where "B2" is
            // already known, stores B1 and B1X and leaves B2 with its first owner.
            if (versionId == null || versionId.isEmpty() || (info != versionInfo && versionInfoMap.containsKey(versionId))) {
                continue;
            }
            versionInfoMap.put(versionId, info);
            // Null lists become empty lists, so the list getters never return null for a
            // registered id. The login and bank config lists are stored by reference and shared
            // across ids, while the class list is copied into a new ArrayList for each id.
            bankLoginConfigMap.put(versionId, bankLoginConfigs == null ? new ArrayList<>(0) : bankLoginConfigs);
            bankConfigMap.put(versionId, bankConfigs == null ? new ArrayList<>(0) : bankConfigs);
            bizImplClassMap.put(versionId, bizImplClasses == null ? new ArrayList<>(0) : new ArrayList<>(bizImplClasses));
            // A null rule map leaves no entry, so getDetailNoRule returns null for that version.
            if (detailNoRule != null) {
                detailNoRuleMap.put(versionId, detailNoRule);
            }
            logger.info("加载银行插件：{}-{}", versionId, collector.getClass().getName());
        }
    }

    /**
     * 银行版本信息，未加载该银行插件时返回 null
     */
    public BankVersionMetaInfo getBankVersionInfo(String bankVersionId) {
        // ConcurrentHashMap.get throws NullPointerException for a null key, hence the explicit
        // check.
        if (bankVersionId == null) {
            return null;
        }
        return versionInfoMap.get(bankVersionId);
    }

    /**
     * 已加载的全部银行版本信息
     */
    public List<BankVersionMetaInfo> getAllBankVersionInfo() {
        // Returns a new list, so changes to it do not touch the registry; ConcurrentHashMap gives
        // the values no defined order.
        return new ArrayList<>(versionInfoMap.values());
    }

    /**
     * 银行登录配置，未加载该银行插件时返回空列表
     */
    public List<BankLoginConfig> getBankLoginConfig(String bankVersionId) {
        // getOrDefault on a ConcurrentHashMap also rejects a null key, so null is answered first.
        if (bankVersionId == null) {
            return Collections.emptyList();
        }
        // For a registered id this is the stored list itself, not a copy.
        return bankLoginConfigMap.getOrDefault(bankVersionId, Collections.emptyList());
    }

    /**
     * 其他银行配置，未加载该银行插件时返回空列表
     */
    public List<BankConfig> getBankConfig(String bankVersionId) {
        if (bankVersionId == null) {
            return Collections.emptyList();
        }
        return bankConfigMap.getOrDefault(bankVersionId, Collections.emptyList());
    }

    /**
     * 银行默认匹配规则（trade_default / receipt_default），未加载该银行插件时返回 null
     */
    public Map<String, Map<String, String>> getDetailNoRule(String bankVersionId) {
        if (bankVersionId == null) {
            return null;
        }
        return detailNoRuleMap.get(bankVersionId);
    }

    /**
     * 按插件中登记的顺序，取第一个实现了 serviceInterface 且 match(request) 为 true 的业务实现类，
     * 每次调用新建实例，实例中的分页等状态不会在请求间共享。
     *
     * @param bankVersionId    银行版本号
     * @param serviceInterface 业务接口
     * @param request          业务请求，作为 match 的参数
     * @return 业务实现
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T getImpl(String bankVersionId, Class<T> serviceInterface, Object request) {
        // A null version id and an unregistered one fail the same way, with the same pre-check
        // exception.
        List<Class<? extends IBankService>> implClasses = bankVersionId == null ? null : bizImplClassMap.get(bankVersionId);
        if (implClasses == null) {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("根据bankVersionId:%s未找到实现",
                    "BankBundleManager_0", "ebg-receipt-common"), bankVersionId));
        }
        for (Class<? extends IBankService> implClass : implClasses) {
            // Classes that do not implement the requested interface, and abstract or interface
            // entries, are passed over without being instantiated.
            if (!serviceInterface.isAssignableFrom(implClass)
                    || implClass.isInterface() || Modifier.isAbstract(implClass.getModifiers())) {
                continue;
            }
            Object impl;
            try {
                // Each candidate is instantiated before matching, even one that then declines. An
                // instantiation failure throws at once instead of moving on to the next class.
                impl = implClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("银行实现类%s实例化失败",
                        "BankBundleManager_1", "ebg-receipt-common"), implClass.getName()), e);
            }
            boolean matched;
            try {
                // An implementation without IMatch accepts every request. Only ClassCastException
                // is caught, so any other exception from match propagates to the caller.
                matched = !(impl instanceof IMatch) || ((IMatch) impl).match(request);
            } catch (ClassCastException e) {
                // 请求类型与该实现的匹配参数类型不一致，视为不匹配
                matched = false;
            }
            if (matched) {
                return (T) impl;
            }
        }
        // Reached only when no class both implemented the interface and matched; the message names
        // the version id and the interface's simple name.
        throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("银行版本%1$s未找到%2$s的实现",
                "BankBundleManager_2", "ebg-receipt-common"), bankVersionId, serviceInterface.getSimpleName()));
    }
}
