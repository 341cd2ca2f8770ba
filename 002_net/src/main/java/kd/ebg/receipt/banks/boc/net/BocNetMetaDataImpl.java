/*
 * Describes the BOC_NET bank version to the receipt framework. metaDataInit and baseConfigInit
 * fill in names, keywords, protocol, timeout and charset. The getters return the login and
 * reconciliation setting definitions, the service classes for this version, the property config
 * and the rules that match receipts to transactions. The login and reconciliation keys declared as
 * constants here are the same names that BOCNETCommConfig puts in its field marks. No method keeps
 * state: every list, map or config object returned is built anew on each call.
 */
package kd.ebg.receipt.banks.boc.net;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.constants.BocNetConstants;
import kd.ebg.receipt.banks.boc.net.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.boc.net.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.BankReconciliationDownloadImpl;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.BankReconciliationFetchListImpl;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.api.BankBalanceReconciliationFeedBack;
import kd.ebg.receipt.business.receipt.query.FileBalanceReconciliationQueryImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.constant.CosmicConstants;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * 中国银行-银企直连版
 */
public class BocNetMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Login setting keys; the constant cipher holds the key oprpwd, which is the name on
     * BOCNETCommConfig's password-typed field.
     */
    public static final String custid = "custid";
    public static final String cusopr = "cusopr";
    public static final String cipher = "oprpwd";
    public static final String grpidt = "grpidt";
    public static final String TERMID = "termid";

    /**
     * Reconciliation setting key whose value is offered in getReconciliationConfig as the text
     * "true" or "false", with "false" as the default.
     */
    public static final String IS_DOWNLOAD_OVERDUE_RECONCILIATION = "isDownloadOverdueReconciliation";

    /**
     * Agreement-number key, defined in getReconciliationConfig with an empty default and marked on
     * BOCNETCommConfig's conagrNo field.
     */
    public static final String conagrno = "conagrno";

    /**
     * Sets transport defaults; the UTF-8 charset here is the same value BOCNETCommConfig uses as
     * its charset default.
     */
    @Override
    public void baseConfigInit() {
        // 报文交换协议
        setExchangeProtocol("http");
        // 超时时间
        setTimeOut(3);
        // 字符集
        setCharSet("UTF-8");


    }

    /**
     * Fills the descriptive metadata; the first keyword reuses resource id BocNetMetaDataImpl_0,
     * so it loads the same localized text as the bank name.
     */
    @SuppressWarnings("all")
    @Override
    public void metaDataInit() {
        // 银行名称
        setBankName(ResManager.loadKDString("中国银行", "BocNetMetaDataImpl_0", "ebg-receipt-banks-boc-net", new Object[0]));
        // 银行版本号
        setBankVersionID(BocNetConstants.VERSION_ID);
        // 银行简称
        setBankShortName("BOC");
        // 银行版本名称
        setBankVersionName(ResManager.loadKDString("中国银行直联版", "BocNetMetaDataImpl_1", "ebg-receipt-banks-boc-net", new Object[0]));
        // 银行描述
        setDescription(ResManager.loadKDString("中行银行", "BocNetMetaDataImpl_2", "ebg-receipt-banks-boc-net", new Object[0]));
        //设置关键字
        setKeyNames(Lists.newArrayList(
                ResManager.loadKDString("中国银行", "BocNetMetaDataImpl_0", "ebg-receipt-banks-boc-net", new Object[0]),
                ResManager.loadKDString("中行", "BocNetMetaDataImpl_3", "ebg-receipt-banks-boc-net", new Object[0])
        ));
        // Declares reconciliation support for the version; the per-customer switches for it are
        // defined in getReconciliationConfig.
        setSupportReconciliation(true);
        setReconciliationOfAccNo(false);
    }

    /**
     * 银行登录扩展参数配置，以键值对的形式存放
     */
    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Five login settings, in this order: customer code, operator code, password under key
        // oprpwd, group number and terminal ID. The password, group and terminal entries pass an
        // empty default value and extra flags to BankLoginConfigUtil, while customer code and
        // operator code use the two-argument form.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(
                        custid,
                        ResManager.loadKDString("企业在中行网银系统的客户编码(由银行提供)", "BocNetMetaDataImpl_4", "ebg-receipt-banks-boc-net", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig(
                        cusopr,
                        ResManager.loadKDString("企业操作员代码(由银行提供)", "BocNetMetaDataImpl_5", "ebg-receipt-banks-boc-net", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig(
                        cipher,
                        ResManager.loadKDString("登录密码(由银行提供,当日输错5次锁定；累计输错15次锁定当日输错5次锁定；累计输错15次锁定)", "BocNetMetaDataImpl_6", "ebg-receipt-banks-boc-net", new Object[0]),
                        "",
                        false,
                        false,
                        true),
                BankLoginConfigUtil.getBankLoginConfig(
                        grpidt,
                        ResManager.loadKDString("集团号(由银行提供，联动支付和划拨业务需要填写)", "BocNetMetaDataImpl_7", "ebg-receipt-banks-boc-net", new Object[0]),
                        "",
                        false,
                        true),
                BankLoginConfigUtil.getBankLoginConfig(
                        TERMID,
                        ResManager.loadKDString("中行报文头终端号（测试环境下使用，如E127000000001,正式环境留空）", "BocNetMetaDataImpl_8", "ebg-receipt-banks-boc-net", new Object[0]),
                        "",
                        false,
                        true)
        );
    }


    /**
     * 静态化业务实现类配置
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Service classes registered for this version: bank-specific fetch-list and download
        // implementations for receipts and reconciliation statements, plus shared file-based query
        // classes and the balance reconciliation feedback class.
        return Lists.newArrayList(
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class,
                FileReceiptImpl.class,
                FileBalanceReconciliationQueryImpl.class,
                BankBalanceReconciliationFeedBack.class,
                BankReconciliationFetchListImpl.class,
                BankReconciliationDownloadImpl.class
        );
    }

    /**
     * No batch or detail sequence-ID creators are registered; both methods return new empty lists.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Returns a new BankBusinessConfig on each call; its item list is only the inherited
     * additional property items.
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // 回单与交易明细的默认匹配规则，交易明细的第6个匹配参数取 vchnum
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(8);

        // Both maps start as identity mappings over the default match keys, so every key in
        // receipt_default maps to itself.
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, String> tradeMap = Maps.newHashMapWithExpectedSize(8);
        for (String name : CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY) {
            ruleMap.put(name, name);
            tradeMap.put(name, name);
        }
        // ruleMap and tradeMap are separate objects, so the override below does not reach
        // receipt_default.
        result.put("receipt_default", ruleMap);
        // The sixth key is overwritten only in tradeMap, and after the loop, so the identity value
        // is replaced. For example, if that key is K, receipt_default keeps K -> K while
        // trade_default holds K -> vchnum. The array needs at least six entries or this index
        // throws.
        tradeMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], "vchnum");
        result.put("trade_default", tradeMap);
        return result;
    }

    /**
     * 支持当日回单
     */
    @Override
    public boolean isSupportTodayReceipt() {
        // Reports that receipts for the current day can be fetched for this version.
        return true;
    }


    @Override
    public List<BankLoginConfig> getReconciliationConfig() {
        // Three reconciliation settings: two yes/no choices stored as the strings "true" and
        // "false" with "false" as the default, and a free-text agreement number with an empty
        // default.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("isSupportReconciliation",
                        new MultiLangEnumBridge("是否需要对账单", "BocNetMetaDataImpl_11", "ebg-receipt-banks-boc-net"),
                        new MultiLangEnumBridge("是否需要对账单，默认为否", "BocNetMetaDataImpl_12", "ebg-receipt-banks-boc-net"),
                        Lists.newArrayList("true", "false"),
                        Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME), "false",
                        false, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(IS_DOWNLOAD_OVERDUE_RECONCILIATION,
                        new MultiLangEnumBridge("是否下载逾期对账单", "BocNetMetaDataImpl_13", "ebg-receipt-banks-boc-net"),
                        new MultiLangEnumBridge("是否下载预期对账单，默认不下载", "BocNetMetaDataImpl_14", "ebg-receipt-banks-boc-net"),
                        Lists.newArrayList("true", "false"),
                        Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME), "false",
                        false, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(conagrno,
                        new MultiLangEnumBridge("对账单协议号", "BocNetMetaDataImpl_15", "ebg-receipt-banks-boc-net"),
                        new MultiLangEnumBridge("对账单协议号，仅用于对账单下载，可空", "BocNetMetaDataImpl_16", "ebg-receipt-banks-boc-net"),
                        "")
        );
    }

}
