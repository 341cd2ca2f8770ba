/*
 * Describes the PSBC direct-connect receipt version to the receipt framework through overrides of
 * the inherited template. It supplies the communication defaults, display names and keywords, the
 * login fields to collect, the handler classes to register and the field sets for matching
 * receipts. Each getter builds a fresh list or map on every call, so a caller can change the
 * result without affecting later calls. The string constants are keys shared with the login form,
 * and the "groupNum" and "Outsys_Code" keys also appear in the bank business config class.
 */
package kd.ebg.receipt.banks.psdc.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.psdc.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.psdc.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.constant.CosmicConstants;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * 元数据收集
 */
public class PsbcDcMetaDateImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Login key for the seven-character external system code; the login form lets it stay empty.
     */
    public static final String OUT_SYS_CODE = "Outsys_Code";
    public static final String frontProxy_ip = "frontProxy_ip";          //前置机地址
    public static final String frontProxy_port = "frontProxy_port";      //前置机端口
    public static final String frontProxy_timeOut = "frontProxy_timeOut";//前置机超时时间设置
    /**
     * Login key for the group customer number. It has an empty default and is nullable in the
     * login form, although the business config field under the same key is required.
     */
    public static final String GROUPNUM = "groupNum";
    /**
     * Login key for the clearing date of the bank test environment, in yyyyMMdd form; it is
     * optional with an empty default.
     */
    public static final String TRANS_DATE = "transDate";

    @Override
    public void baseConfigInit() {
        // These base values are set separately from the defaults shown in the login form built by
        // getBankLoginExtraConfig.
        setExchangeProtocol("http");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // The name and the description load the same resource key, PsbcDcMetaDateImpl_0, so a
        // translation change there alters both.
        setBankName(ResManager.loadKDString("中国邮政储蓄银行", "PsbcDcMetaDateImpl_0", "ebg-receipt-banks-psbc-dc", new Object[0]));
        setBankVersionID("PSBC_DC");
        setBankShortName("PSBC");
        setBankVersionName(ResManager.loadKDString("中国邮政储蓄银行直联版", "PsbcDcMetaDateImpl_1", "ebg-receipt-banks-psbc-dc", new Object[0]));
        setDescription(ResManager.loadKDString("中国邮政储蓄银行", "PsbcDcMetaDateImpl_0", "ebg-receipt-banks-psbc-dc", new Object[0]));
        // Two keywords, the full bank name and the short postal name, each localized.
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("中国邮政储蓄银行", "PsbcDcMetaDateImpl_0", "ebg-receipt-banks-psbc-dc", new Object[0])
                , ResManager.loadKDString("邮政", "PsbcDcMetaDateImpl_2", "ebg-receipt-banks-psbc-dc", new Object[0])));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // ip and exchangePort have no default and are not marked nullable. groupNum, Outsys_Code
        // and transDate are nullable. exchangeProtocol ("tcp") and charset ("GBK") are read-only,
        // and timeout defaults to "3" but stays editable.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("ip", ResManager.loadKDString("前置机IP地址", "PsbcDcMetaDateImpl_3", "ebg-receipt-banks-psbc-dc", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("通讯端口号", "PsbcDcMetaDateImpl_4", "ebg-receipt-banks-psbc-dc", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig(GROUPNUM, ResManager.loadKDString("集团客户号(请填入签约时银行提供的集团客户号)", "PsbcDcMetaDateImpl_5", "ebg-receipt-banks-psbc-dc", new Object[0]), "").set2Nullable(),
                BankLoginConfigUtil.getBankLoginConfig(OUT_SYS_CODE, ResManager.loadKDString("外系统代码（7位，银行方提供，可为空）", "PsbcDcMetaDateImpl_6", "ebg-receipt-banks-psbc-dc", new Object[0])).set2Nullable(),
                BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol", ResManager.loadKDString("通讯协议", "PsbcDcMetaDateImpl_7", "ebg-receipt-banks-psbc-dc", new Object[0]), "tcp").set2ReadOnly(),
                BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("超时设置", "PsbcDcMetaDateImpl_8", "ebg-receipt-banks-psbc-dc", new Object[0]), "3"),
                BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集", "PsbcDcMetaDateImpl_9", "ebg-receipt-banks-psbc-dc", new Object[0]), "GBK").set2ReadOnly(),
                BankLoginConfigUtil.getBankLoginConfig(TRANS_DATE, ResManager.loadKDString("银行测试环境清算日期，用于测试环境，格式为yyyyMMdd", "PsbcDcMetaDateImpl_10", "ebg-receipt-banks-psbc-dc", new Object[0]), "").set2Nullable()
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // This bank adds no extra receipt base fields.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Handlers registered for this version. Each of the two local handlers accepts one task
        // status in match: the fetch-list handler takes PROCESSING and the download handler takes
        // DOWNLOADING.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptDownloadImpl.class,
                BankReceiptFetchListImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Neither batch nor detail sequence ID creators are supplied; both getters return empty
        // lists.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig instance is created on every call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Builds two rule sets keyed "trade_default" and "receipt_default", each mapping the
        // framework's match-parameter slots to field names.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(8);

        Map<String, String> tradeRuleMap = Maps.newHashMapWithExpectedSize(8);
        // In both sets, slots 0 to 4 map to account, counterpart account, date, amount and the
        // debit/credit flag; only slot 5 differs.
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], "accNo");
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], "oppAccNo");
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], "transDate");
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], "Amount");
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], "cdFlag");
        // Trade rules end on the enterprise serial number, the same value the fetch step uses to
        // query receipts and to name files.
        tradeRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], "EnterpriseID");

        result.put("trade_default", tradeRuleMap);

        Map<String, String> receiptRuleMap = Maps.newHashMapWithExpectedSize(8);
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], "accNo");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], "oppAccNo");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], "transDate");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], "Amount");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], "cdFlag");
        // Receipt rules end on serialNo instead of EnterpriseID.
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], "serialNo");
        result.put("receipt_default", receiptRuleMap);

        return result;
    }

}
