/*
 * Describes this bank to the receipt framework: its identity and localized names, its concurrency
 * limit, its connection defaults and the login settings users fill in. Those settings cover
 * connection, cloud mode, user name, and a group for keys and sign type. It also registers the
 * three receipt services, the BankBusinessConfig properties and a same-day receipt option. The
 * connection defaults are chosen twice from the ebg.server.env property, in baseConfigInit and in
 * getBankLoginExtraConfig, so the two must be changed together. getBankLoginConfig takes the
 * parent's list and swaps its PGP-typed items for the key group built here.
 */
package kd.ebg.receipt.banks.cmb.opa;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.properties.ConfigInputType;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.MetaDataConfigType;
import kd.ebg.receipt.common.framework.bank.meta.template.OPAMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

public class CmbOpaMetaDataImpl extends OPAMetaDataTemplate {

    /**
     * Config keys under which the uploaded AES key and RSA private key are stored.
     */
    public final static String aesKey = "aes_key";
    public final static String rsaKey = "rsa_key";


    /**
     * Config key of the login user-name item.
     */
    public final static String LGNNAM = "lgnnam";
    public final static String TESTDATE = "TESTDATE";


    /**
     * Config key of the sign-type choice; its options are SIGN_TYPE_SM and SIGN_TYPE_AES, and AES
     * is the default.
     */
    public final static String signType = "sign_type";//加签类型
    public final static String SIGN_TYPE_SM = "SM";//国密加签
    public final static String SIGN_TYPE_AES = "AES";//非国密加签

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("招商银行", "CmbOpaMetaDataImpl_0",
                "ebg-receipt-banks-cmb-opa", new Object[0]));
        // Must match BankBusinessConfig.getBankVersionID, which returns the same "CMB_OPA".
        setBankVersionID("CMB_OPA");
        setBankShortName("CMB");
        setBankVersionName(ResManager.loadKDString("招商银行开放平台版", "CmbOpaMetaDataImpl_1",
                "ebg-receipt-banks-cmb-opa", new Object[0]));
        setDescription(ResManager.loadKDString("招商银行", "CmbOpaMetaDataImpl_0",
                "ebg-receipt-banks-cmb-opa", new Object[0]));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("招商银行", "CmbOpaMetaDataImpl_0",
                "ebg-receipt-banks-cmb-opa", new Object[0]), ResManager.loadKDString("招行", "CmbOpaMetaDataImpl_2",
                "ebg-receipt-banks-cmb-opa", new Object[0])));

        // Name of the system property that holds the concurrency limit.
        String cache = "CMB_OPA_concurrentCount";
        // Stays 0 when the property is missing, empty or not an integer. For example, "8" gives 8,
        // while "abc" throws NumberFormatException, which the empty catch swallows, leaving 0.
        int concurrentCount = 0;
        try {
            if (!StringUtils.isEmpty(System.getProperty(cache)))
                concurrentCount = Integer.parseInt(System.getProperty(cache));
        } catch (Exception e) {

        }
        setConcurrentCount(concurrentCount);

    }

    @Override
    public void baseConfigInit() {
        // Only the exact value "prod" selects the https gateway on port 443. Any other value,
        // including none, selects the http test gateway on port 9080.
        if ("prod".equals(System.getProperty("ebg.server.env"))) {
            setHost("cdc.cmbchina.com");//域名
            setPort(443);//端口号
            setExchangeProtocol("https");//通信协议
        } else {
            setHost("183.62.66.60");//域名
            setPort(9080);//端口号
            setExchangeProtocol("http");//通信协议
        }
        setUri("/cdcserver/api/v2");//服务Uri地址
        // Given in minutes, and the same as the "3" default of the timeout login item.
        setTimeOut(3);//超时时间 （分钟）
        setCharSet("UTF-8");//字符集
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        //银行参数配置写这里
        String host;
        int port;
        String exchangeProtocol;
        // Repeats the environment choice in baseConfigInit; the results become the default values
        // of the ip, exchangePort and exchangeProtocol items below.
        if ("prod".equals(System.getProperty("ebg.server.env"))) {
            host = "cdc.cmbchina.com";//域名
            port = 443;//端口号
            exchangeProtocol = "https";//通信协议
        } else {
            host = "183.62.66.60";//域名
            port = 9080;//端口号
            exchangeProtocol = "http";//通信协议
        }
        // Each item is built from a key, a localized name, an optional description, then either an
        // option list with a default or just a default value, followed by flags. CLOUD_TYPE offers
        // the same two name keys as BankBusinessConfig and has an empty default. The port accepts
        // only integers from 0 to 65535, and the timeout only integers of 0 or more. The uri
        // defaults to the fixed path, and charset is read-only UTF-8.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("CLOUD_TYPE", ResManager.loadKDString("招商云直联模式",
                        "CmbOpaMetaDataImpl_3",
                        "ebg-receipt-banks-cmb-opa",new Object[0]),
                        ResManager.loadKDString("以客户在银行开通的模式为准，标准模式云直联仅支持无前置机版本" + "\n" + "如需切换模式，请到[银行参数配置]->[基础参数]->[招商云直联模式]修改",
                                "CmbOpaMetaDataImpl_4",
                                "ebg-receipt-banks-cmb-opa",new Object[0]),
                        Arrays.asList(BankBusinessConfig.CLOUD_TYPE_KEY_S, BankBusinessConfig.CLOUD_TYPE_KEY_N),
                        "",
                        true, true, false
                ),
                BankLoginConfigUtil.getBankLoginConfig("ip", ResManager.loadKDString("服务网关地址",
                        "CmbOpaMetaDataImpl_5",
                        "ebg-receipt-banks-cmb-opa",new Object[0]),
                        ResManager.loadKDString("生产环境为cdc.cmbchina.com，测试环境为183.62.66.60",
                        "CmbOpaMetaDataImpl_6",
                        "ebg-receipt-banks-cmb-opa",new Object[0]), host, false, false),
                BankLoginConfigUtil.getBankLoginConfig("exchangePort",
                        ResManager.loadKDString("服务端口", "CmbOpaMetaDataImpl_7",
                        "ebg-receipt-banks-cmb-opa",new Object[0]),
                        ResManager.loadKDString("生产环境为443，测试环境为9080", "CmbOpaMetaDataImpl_8",
                                "ebg-receipt-banks-cmb-opa",new Object[0]),
                        String.valueOf(port),
                        false, false).
                        set2InputType(ConfigInputType.INTEGER.getInputType()).
                        set2MinValueNum(0).set2MaxValueNum(65535),
                BankLoginConfigUtil.getBankLoginConfig("exchangeUri", ResManager.loadKDString(
                        "服务uri地址", "CmbOpaMetaDataImpl_9",
                        "ebg-receipt-banks-cmb-opa",new Object[0]),
                        ResManager.loadKDString("固定为/cdcserver/api/v2", "CmbOpaMetaDataImpl_10",
                                "ebg-receipt-banks-cmb-opa",new Object[0]),
                        "/cdcserver/api/v2",
                        false, true),
                BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol",
                        ResManager.loadKDString("通讯协议", "CmbOpaMetaDataImpl_11",
                        "ebg-receipt-banks-cmb-opa",new Object[0]),
                        ResManager.loadKDString("生产环境选择https，测试环境选择http", "CmbOpaMetaDataImpl_12",
                                "ebg-receipt-banks-cmb-opa",new Object[0]),
                        Arrays.asList("https", "http"), exchangeProtocol,
                        false, false, false),
                BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("超时设置(min)",
                        "CmbOpaMetaDataImpl_13",
                        "ebg-receipt-banks-cmb-opa",new Object[0]),
                        "3").set2InputType(ConfigInputType.INTEGER.getInputType()).set2MinValueNum(0),
                BankLoginConfigUtil.getBankLoginConfig(LGNNAM,ResManager.loadKDString("'招商银行企业银行直联系统'的'用户名'",
                                "CmbOpaMetaDataImpl_14",
                                "ebg-receipt-banks-cmb-opa",new Object[0]),
                        ResManager.loadKDString("一般为N00开头", "CmbOpaMetaDataImpl_15",
                                "ebg-receipt-banks-cmb-opa",new Object[0]),
                        false, false),
                BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集",
                        "CmbOpaMetaDataImpl_16",
                        "ebg-receipt-banks-cmb-opa",new Object[0]), "UTF-8").set2ReadOnly()
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // Drops every PGP_CONFIG-typed item the parent supplies, so the key group added below
        // replaces those items instead of sitting next to them.
        List<BankLoginConfig> loginConfigs = super.getBankLoginConfig();
        loginConfigs = loginConfigs.stream().filter(l -> !MetaDataConfigType.PGP_CONFIG.getName().equals(l.getType())).collect(Collectors.toList());
        // Items are built fresh on each call and stamped with the PGP_CONFIG type so the framework
        // groups them with key settings.
        List<BankLoginConfig> configs = getUserBankPGPConfig().stream().map(b -> {
            b.setType(MetaDataConfigType.PGP_CONFIG.getName());
            return b;
        }).collect(Collectors.toList());
        loginConfigs.addAll(configs);
        return loginConfigs;
    }

    /**
     * Returns three items in this order: AES key, RSA private key, sign type. Both keys are
     * entered through "upload" and start with an empty default.
     */
    private List<BankLoginConfig> getUserBankPGPConfig() {

        BankLoginConfig signTypeConfig =
                BankLoginConfigUtil.getBankLoginConfig(signType,
                        ResManager.loadKDString("加解密算法", "CmbOpaMetaDataImpl_17",
                                "ebg-receipt-banks-cmb-opa",new Object[0]),
                        ResManager.loadKDString("存量客户可继续使用AES，新客户使用国密。如不清楚当前属于哪种算法，可咨询银行方。",
                                "CmbOpaMetaDataImpl_18",
                                "ebg-receipt-banks-cmb-opa",new Object[0]),
                        Arrays.asList(SIGN_TYPE_SM,
                                SIGN_TYPE_AES), SIGN_TYPE_AES,
                        false, false, false);


        BankLoginConfig aes = BankLoginConfigUtil.getBankLoginConfig(aesKey, ResManager.loadKDString("AES密钥",
                        "CmbOpaMetaDataImpl_19",
                        "ebg-receipt-banks-cmb-opa",new Object[0]),
                "", false, false, "upload");
        aes.setDesc(ResManager.loadKDString("客户自己保存，用户报文加密、解密使用，请妥善保管，防止泄露。",
                "CmbOpaMetaDataImpl_20",
                "ebg-receipt-banks-cmb-opa",new Object[0]));
        BankLoginConfig rsa = BankLoginConfigUtil.getBankLoginConfig(rsaKey, ResManager.loadKDString("RSA私钥",
                        "CmbOpaMetaDataImpl_21",
                        "ebg-receipt-banks-cmb-opa",new Object[0]),
                "", false, false, "upload");
        rsa.setDesc(ResManager.loadKDString("客户自己保存，对请求报文进行签名时使用，请妥善保管，防止泄露。",
                "CmbOpaMetaDataImpl_22",
                "ebg-receipt-banks-cmb-opa",new Object[0]));
        return Lists.newArrayList(aes, rsa, signTypeConfig);
    }


    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Service implementations the framework uses for this bank: file receipts, fetching the
        // receipt list and downloading receipts.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence ID creators are registered for this bank.
        return Lists.newArrayList();
    }


    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No detail sequence ID creators are registered for this bank.
        return Lists.newArrayList();
    }


    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns a new instance on each call, but its cloud_type item is static, so all instances
        // read and report the same value.
        return new BankBusinessConfig();
    }

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // Holds one option, is_support_today_receipt, with values "true" and "false" shown as yes
        // and no and defaulting to "false". Its description says that when it is true, same-day
        // receipts are created automatically.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("is_support_today_receipt",
                        new MultiLangEnumBridge("是否支持当日回单", "CmbOpaMetaDataImpl_23",
                                "ebg-receipt-banks-cmb-opa"),
                        new MultiLangEnumBridge("1.如果支持，则会自动创建当日回单","CmbOpaMetaDataImpl_24",
                                "ebg-receipt-banks-cmb-opa"),
                        Lists.newArrayList("true", "false"),
                        Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                        "false", false, false, false
                )
        );
    }
}
