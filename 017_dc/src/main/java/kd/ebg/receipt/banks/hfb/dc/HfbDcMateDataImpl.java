/*
 * Describes bank version "HFB_DC" to the receipt framework by filling template fields and
 * returning lists. It covers the communication settings, the bank and version names, the login
 * fields a user fills in, the service classes that do receipt work, and the business-property
 * config. The version ID set here is the same one that BankBusinessConfig reports, and
 * getPropertyConfig returns a new BankBusinessConfig, so the two classes must keep that ID in
 * step. Every getter builds a fresh list on each call.
 */
package kd.ebg.receipt.banks.hfb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.hfb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.hfb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.hfb.dc.service.receipt.ReceiptImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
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

public class HfbDcMateDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Public key strings for the login fields registered below, so other classes can refer to the
     * same keys. For ORAG_P and CORP_P the constant names differ from their values, "ORAG_PWD" and
     * "CORP_PWD".
     */
    public static final String RECEIPT_IP = "RECEIPT_IP";
    public static final String RECEIPT_PORT = "RECEIPT_PORT";
    public static final String RECEIPT_PROXY_IP = "RECEIPT_PROXY_IP";
    public static final String RECEIPT_PROXY_PORT = "RECEIPT_PROXY_PORT";
    public static final String SIGN_CIPHER = "SIGN_CIPHER";
    public static final String RECEIPT_URI = "RECEIPT_URI";
    public static final String CORP_NO = "CORP_NO";
    public static final String ORAG_P = "ORAG_PWD";
    public static final String CORP_P = "CORP_PWD";

    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("http"); /// 通讯协议
        this.setTimeOut(3); /// 超时时间
        this.setCharSet("UTF-8"); /// 字符集
    }

    @Override
    public void metaDataInit() {
        // One localized bank name is used three times: as the bank name, as the description and as
        // the only key name.
        this.setBankName(ResManager.loadKDString("恒丰银行", "HfbDcMateDataImpl_0", "ebg-receipt-banks-hfb-dc"));
        // Must equal BankBusinessConfig.getBankVersionID, which also returns "HFB_DC".
        this.setBankVersionID("HFB_DC");
        this.setBankShortName("HFB");
        this.setBankVersionName(ResManager.loadKDString("恒丰银行直联版", "HfbDcMateDataImpl_1", "ebg-receipt-banks-hfb-dc"));
        this.setDescription(ResManager.loadKDString("恒丰银行", "HfbDcMateDataImpl_0", "ebg-receipt-banks-hfb-dc"));
        this.setKeyNames(Lists.newArrayList(
                ResManager.loadKDString("恒丰银行", "HfbDcMateDataImpl_0", "ebg-receipt-banks-hfb-dc")));
    }

    /**
     * Adds two login fields on top of the template's own. The first is the customer code
     * (CORP_NO), which the bank supplies once direct bank-enterprise connection is opened; it has
     * an empty default.
     */
    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // The second entry, the initial password (ORAG_P), is turned into a password-type field by
        // set2password, and its description says the bank assigns it.
        List<BankLoginConfig> bankLoginConfigList = Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(
                        CORP_NO,
                        ResManager.loadKDString("客户编码", "HfbDcMateDataImpl_2", "ebg-receipt-banks-hfb-dc"),
                        ResManager.loadKDString("由银企直联开户后获得,银行提供", "HfbDcMateDataImpl_3", "ebg-receipt-banks-hfb-dc"),
                        "",
                        false, false),
                BankLoginConfigUtil.getBankLoginConfig(
                        ORAG_P,
                        ResManager.loadKDString("客户初始密码", "HfbDcMateDataImpl_4", "ebg-receipt-banks-hfb-dc")
                ).set2password()
                        .setDesc(ResManager.loadKDString("由银行分配的初始密码", "HfbDcMateDataImpl_5", "ebg-receipt-banks-hfb-dc")));
        return bankLoginConfigList;
    }

    /**
     * Builds the receipt-server connection fields, with labels held as MultiLangEnumBridge keys.
     * The server IP and port come from the bank, and set2IntegerPort converts the port field. Two
     * more fields give a proxy IP and port for downloading receipt files. Their description says
     * these apply only to dedicated lines and are normally left blank, and they pass true as the
     * last flag where the server fields pass false. The proxy-port entry reuses the proxy-IP
     * description key.
     */
    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // SIGN_CIPHER, the bank-provided signing key, passes an extra third flag of true.
        // RECEIPT_URI defaults to "/api/electronReceipt/search". The "isNSyncDownloadReceipt"
        // switch offers "on"/"off" and defaults to "on". Per its description, "on" makes XML
        // message-format receipts come from the bank-enterprise database without an online
        // request, "off" queries the bank online on every lookup, and the switch only matters when
        // receipts are obtained by message.
        List<BankLoginConfig> bankLoginConfigList = Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_IP,
                        new MultiLangEnumBridge("回单服务器IP", "HfbDcMateDataImpl_6", "ebg-receipt-banks-hfb-dc"),
                        new MultiLangEnumBridge("回单服务器IP,银行提供", "HfbDcMateDataImpl_7", "ebg-receipt-banks-hfb-dc"),
                        "",
                        false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_PORT,
                        new MultiLangEnumBridge("回单服务器端口", "HfbDcMateDataImpl_8", "ebg-receipt-banks-hfb-dc"),
                        new MultiLangEnumBridge("回单服务器端口,银行提供", "HfbDcMateDataImpl_9", "ebg-receipt-banks-hfb-dc"),
                        "",
                        false, false).set2IntegerPort(),
                BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_PROXY_IP,
                        new MultiLangEnumBridge("回单文件下载代理服务器IP", "HfbDcMateDataImpl_10", "ebg-receipt-banks-hfb-dc"),
                        new MultiLangEnumBridge("回单文件下载代理服务器IP,只适用于专线，正常情况不需要填", "HfbDcMateDataImpl_11", "ebg-receipt-banks-hfb-dc"),
                        "",
                        false, true),
                BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_PROXY_PORT,
                        new MultiLangEnumBridge("回单文件下载代理服务器端口", "HfbDcMateDataImpl_12", "ebg-receipt-banks-hfb-dc"),
                        new MultiLangEnumBridge("回单文件下载代理服务器IP,只适用于专线，正常情况不需要填", "HfbDcMateDataImpl_11", "ebg-receipt-banks-hfb-dc"),
                        "",
                        false, true).set2IntegerPort(),
                BankLoginConfigUtil.getMlBankLoginConfig(SIGN_CIPHER,
                        new MultiLangEnumBridge("回单接口签名密钥", "HfbDcMateDataImpl_13", "ebg-receipt-banks-hfb-dc"),
                        new MultiLangEnumBridge("回单接口签名密钥,银行提供", "HfbDcMateDataImpl_14", "ebg-receipt-banks-hfb-dc"),
                        "",
                        false, false, true),
                BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_URI,
                        new MultiLangEnumBridge("回单接口URI", "HfbDcMateDataImpl_15", "ebg-receipt-banks-hfb-dc"),
                        new MultiLangEnumBridge("回单接口URI,银行提供", "HfbDcMateDataImpl_16", "ebg-receipt-banks-hfb-dc"),
                        "/api/electronReceipt/search",
                        false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("isNSyncDownloadReceipt",
                        new MultiLangEnumBridge("报文回单异步下载开关", "HfbDcMateDataImpl_17", "ebg-receipt-banks-hfb-dc"),
                        new MultiLangEnumBridge("xml报文格式回单开启异步下载时，直接从银企数据库查询回单，不会联机向银行请求下载回单，关闭异步下载时，每次查询电子回单都同步向银行联机查询，本参数仅当回单获取方式为报文时生效。", "HfbDcMateDataImpl_18", "ebg-receipt-banks-hfb-dc"),
                        Lists.newArrayList("on", "off"),
                        Lists.newArrayList(PropertiesOptions.ON_NAME, PropertiesOptions.OFF_NAME),
                        "on"
                        , false, false, false)

        );
        return bankLoginConfigList;
    }


    /**
     * Registers four service classes: the shared FileReceiptImpl plus this bank's implementations
     * for fetching the receipt list, downloading receipts and handling receipts.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class,
                ReceiptImpl.class);
    }

    /**
     * An empty list, so this version registers no batch sequence-ID creators.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Likewise empty: no detail sequence-ID creators are registered.
     */
    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Returns a new BankBusinessConfig on each call rather than a shared instance.
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    /**
     * Returns a constant false for this version.
     */
    @Override
    public boolean showAchieveWay() {
        return false;
    }
}
