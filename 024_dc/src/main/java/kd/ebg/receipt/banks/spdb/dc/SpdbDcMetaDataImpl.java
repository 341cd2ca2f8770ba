/*
 * Supplies the fixed metadata for the SPDB direct-connect receipt channel. It sets the connection
 * defaults, the bank's names and aliases, the login and receipt-channel configuration fields, the
 * service classes that list and download receipts, and the field rules for matching transaction
 * details to receipts. Each method builds its result from constants and localized strings alone
 * and reads no shared state, so the methods can be called in any order. The defaults in
 * baseConfigInit repeat the protocol, timeout and charset defaults in getBankLoginExtraConfig, so
 * the two places must be changed together.
 */
package kd.ebg.receipt.banks.spdb.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.spdb.dc.constants.SpdbDcConstants;
import kd.ebg.receipt.banks.spdb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.spdb.dc.service.receipt.BankReceiptFetchListImpl;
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

/*
 *
 * MetaData类
 * */
public class SpdbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Login-config keys for the customer number and the payroll unit number, used in
     * getBankLoginExtraConfig; the masterId field holds exactly its own name as the key string.
     */
    public static final String masterId = "masterId";
    public static final String UNITNO = "unitNo";

    /**
     * These values match the read-only "http" and "GBK" entries and the "3" timeout default in
     * getBankLoginExtraConfig; changing only one side leaves the two sources disagreeing.
     */
    @Override
    public void baseConfigInit() {
        // 通讯协议
        setExchangeProtocol("http");
        // 通讯/操作超时时间
        setTimeOut(3);
        // 字符集
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // The resource key SpdbDcMetaDataImpl_0 is reused for the bank name, the description and
        // the last key name, so all three share one translation.
        setBankName(ResManager.loadKDString("浦发银行", "SpdbDcMetaDataImpl_0", "ebg-receipt-banks-spdb-dc", new Object[0]));
        setBankVersionID("SPDB_DC");
        setBankShortName("SPDB");
        setBankVersionName(ResManager.loadKDString("浦发银行直联版", "SpdbDcMetaDataImpl_1", "ebg-receipt-banks-spdb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("浦发银行", "SpdbDcMetaDataImpl_0", "ebg-receipt-banks-spdb-dc", new Object[0]));
        // Alternative bank names, in full and short forms, collected as the key names; the fourth
        // entry repeats the bank name.
        List<String> keyName = Lists.newArrayList(
                ResManager.loadKDString("浦东发展银行", "SpdbDcMetaDataImpl_2", "ebg-receipt-banks-spdb-dc", new Object[0]),
                ResManager.loadKDString("浦发", "SpdbDcMetaDataImpl_3", "ebg-receipt-banks-spdb-dc", new Object[0]),
                ResManager.loadKDString("上海浦东发展银行", "SpdbDcMetaDataImpl_4", "ebg-receipt-banks-spdb-dc", new Object[0]),
                ResManager.loadKDString("浦发银行", "SpdbDcMetaDataImpl_0", "ebg-receipt-banks-spdb-dc", new Object[0])
        );
        setKeyNames(keyName);
    }

    /**
     * Connection fields for the local security client, built through BankLoginConfigUtil.
     */
    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // The ip entry has an empty default and the two port entries default to 5775 and 4437.
        // masterId is created with the two-argument overload and no default, while unitNo alone is
        // marked nullable. Protocol, signature protocol and charset are read-only and fixed to the
        // values set in baseConfigInit, and the timeout default "3" matches setTimeOut(3).
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("ip", ResManager.loadKDString("部署NCSafeClient的服务器的IP地址", "SpdbDcMetaDataImpl_5", "ebg-receipt-banks-spdb-dc", new Object[0]), "",false,false),
                BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("安全HTTP服务端口号,通常是5775", "SpdbDcMetaDataImpl_6", "ebg-receipt-banks-spdb-dc", new Object[0]), "5775",false,false),
                BankLoginConfigUtil.getBankLoginConfig("signPort", ResManager.loadKDString("签名服务端口号,通常是4437", "SpdbDcMetaDataImpl_7", "ebg-receipt-banks-spdb-dc", new Object[0]), "4437",false,false),
                BankLoginConfigUtil.getBankLoginConfig(masterId, ResManager.loadKDString("企业客户号（银行提供）", "SpdbDcMetaDataImpl_8", "ebg-receipt-banks-spdb-dc", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig(UNITNO, ResManager.loadKDString("代发工资的‘单位编号’（银行提供）", "SpdbDcMetaDataImpl_9", "ebg-receipt-banks-spdb-dc", new Object[0])).set2Nullable(),
                BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol",ResManager.loadKDString("通讯协议", "SpdbDcMetaDataImpl_10", "ebg-receipt-banks-spdb-dc", new Object[0]),"http").set2ReadOnly(),
                BankLoginConfigUtil.getBankLoginConfig("signProtocol",ResManager.loadKDString("签名协议", "SpdbDcMetaDataImpl_11", "ebg-receipt-banks-spdb-dc", new Object[0]),"http").set2ReadOnly(),
                BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("超时设置", "SpdbDcMetaDataImpl_12", "ebg-receipt-banks-spdb-dc", new Object[0]), "3"),
                BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集", "SpdbDcMetaDataImpl_13", "ebg-receipt-banks-spdb-dc", new Object[0]),"GBK").set2ReadOnly()
        );
    }

    /**
     * Receipt-channel settings, separate from the login connection fields above.
     */
    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // pushWay offers "SFTP" and "API" with display names from SpdbDcConstants and defaults to
        // "API". Per their descriptions, the four bisafe address and port fields only need values
        // in API mode, and both port fields are restricted to integer ports. biSafeTestTime
        // expects a yyyymmdd date and is the only field here whose last flag is true.
        // is_support_today_receipt is a "true"/"false" choice that defaults to "false".
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("pushWay",
                        new MultiLangEnumBridge("银行文件推送通道", "SpdbDcMetaDataImpl_14", "ebg-receipt-banks-spdb-dc"),
                        new MultiLangEnumBridge("浦发银行主动推送文件通过的方式。默认通过sftp服务，可以选择银行提供的API服务,WJ01接口获取电子回单", "SpdbDcMetaDataImpl_15", "ebg-receipt-banks-spdb-dc"),
                        Lists.newArrayList("SFTP", "API"),
                        Lists.newArrayList(SpdbDcConstants.PUSH_WAY_SFTP_NAME, SpdbDcConstants.PUSH_WAY_API_NAME),
                        "API", false, false,false
                ),
                BankLoginConfigUtil.getMlBankLoginConfig("biSignIp",
                        new MultiLangEnumBridge("bisafe签名服务地址","SpdbDcMetaDataImpl_16","ebg-receipt-banks-spdb-dc"),
                        new MultiLangEnumBridge("bisafe签名服务地址,仅使用AIP方式需要设置该值","SpdbDcMetaDataImpl_17","ebg-receipt-banks-spdb-dc"),
                        "",false,false),
                BankLoginConfigUtil.getMlBankLoginConfig("biSignPort",
                        new MultiLangEnumBridge("bisafe签名服务端口","SpdbDcMetaDataImpl_18","ebg-receipt-banks-spdb-dc"),
                        new MultiLangEnumBridge("bisafe签名服务端口,仅使用AIP方式需要设置该值","SpdbDcMetaDataImpl_19","ebg-receipt-banks-spdb-dc"),
                       "",false,false)
                        .set2IntegerPort(),
                BankLoginConfigUtil.getMlBankLoginConfig("biSafeIP",
                        new MultiLangEnumBridge("bisafe服务IP地址","SpdbDcMetaDataImpl_20","ebg-receipt-banks-spdb-dc"),
                        new MultiLangEnumBridge("bisafe所在IP地址,仅使用AIP方式需要设置该值","SpdbDcMetaDataImpl_21","ebg-receipt-banks-spdb-dc"),
                        "",false,false),
                BankLoginConfigUtil.getMlBankLoginConfig("biSafeFilePort",
                        new MultiLangEnumBridge("bisafe文件传输服务监听端口", "SpdbDcMetaDataImpl_22", "ebg-receipt-banks-spdb-dc"),
                        new MultiLangEnumBridge("bisafe文件传输服务监听端口,仅使用AIP方式需要设置该值", "SpdbDcMetaDataImpl_23", "ebg-receipt-banks-spdb-dc"),
                        "",false,false)
                        .set2IntegerPort(),
                BankLoginConfigUtil.getMlBankLoginConfig("biSafeTestTime",
                        new MultiLangEnumBridge("回单下载测试日期", "SpdbDcMetaDataImpl_24", "ebg-receipt-banks-spdb-dc"),
                        new MultiLangEnumBridge("回单下载测试日期，格式为yyyymmdd", "SpdbDcMetaDataImpl_25", "ebg-receipt-banks-spdb-dc"),
                        "",false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("is_support_today_receipt",
                        new MultiLangEnumBridge("是否支持当日回单", "SpdbDcMetaDataImpl_26", "ebg-receipt-banks-spdb-dc"),
                        new MultiLangEnumBridge("1.如果支持，则会自动创建当日回单", "SpdbDcMetaDataImpl_27", "ebg-receipt-banks-spdb-dc"),
                        Lists.newArrayList("true", "false"),
                        Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                        "false", false, false, false)

        );
    }

    /**
     * Service implementations registered for this bank: the shared FileReceiptImpl, plus the
     * bank-specific list-fetch and download classes from this package's service.receipt
     * subpackage.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class
        );
    }

    /**
     * No batch sequence ID creator is registered; a fresh empty list is returned on each call.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * No detail sequence ID creator is registered either; the result is again a new empty list.
     */
    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * A new BankBusinessConfig from this package is returned on each call, so callers never share
     * an instance through this method.
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    /**
     * Returns two matching rules, "trade_default" and "receipt_default". Each maps the first six
     * entries of DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY to field names.
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(8);

        // Trade rule: account, counterparty account, date, amount and debit/credit flag, with
        // seqNo in the sixth slot. Field names are case-sensitive, so "Amount" must keep its
        // capital A.
        Map<String, String> tradeRuleMap = Maps.newHashMapWithExpectedSize(8);
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], "accNo");
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], "oppAccNo");
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], "transDate");
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], "Amount");
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], "cdFlag");
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], "seqNo");
        result.put("trade_default", tradeRuleMap);

        // Receipt rule: the same five fields as the trade rule, but the sixth slot uses serialNo
        // instead of seqNo. The two rules differ only in this sequence field.
        Map<String, String> receiptRuleMap = Maps.newHashMapWithExpectedSize(8);
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], "accNo");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], "oppAccNo");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], "transDate");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], "Amount");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], "cdFlag");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], "serialNo");
        result.put("receipt_default", receiptRuleMap);

        return result;
    }

    /**
     * Returns true regardless of the is_support_today_receipt setting declared in
     * getBankLoginReceiptBaseConfig, whose default is "false"; this method does not read that
     * setting.
     */
    @Override
    public boolean isSupportTodayReceipt() {
        return true;
    }

}
