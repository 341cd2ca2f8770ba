/*
 * Describes the HXB_DC bank integration to the receipt framework. The template calls
 * baseConfigInit and metaDataInit to set the transport defaults and the display names. The
 * collector methods return the login fields shown to users, the two receipt switches, the four
 * service classes that do receipt work, and the property config. Login keys such as CUST_NO and
 * TEST_TIME are the names under which the entered values are stored. No batch or detail sequence
 * ID creators are registered, so both of those lists come back empty.
 */
package kd.ebg.receipt.banks.hxb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.hxb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.hxb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.hxb.dc.service.receipt.ReceiptImpl;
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

/**
 * 华夏银行直连
 *
 */
public class HxbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Login field key for the online banking customer number that the bank supplies.
     */
    public static final String CUST_NO = "CUST_NO";
    /**
     * Login field key for the bank test environment date, entered as yyyyMMdd according to its
     * label.
     */
    public static final String TEST_TIME = "TEST_TIME";

    @Override
    public void baseConfigInit() {
        // The timeout of 3 and the GBK charset match the defaults offered for the timeout and
        // charset login fields in getBankLoginExtraConfig.
        setExchangeProtocol("http");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // Bank name and description load the same resource key, so both show the same localized
        // text; the key name list holds the full bank name and the short name.
        setBankName(ResManager.loadKDString("华夏银行","HxbMetaDataImpl_0",
                "ebg-receipt-banks-hxb-dc",new Object[0]));
        // Same literal as HxbDcConstants.VERSION_ID and HxbDcFileParser.getBankVersion, so
        // changing one of them means changing all three.
        setBankVersionID("HXB_DC");
        setBankShortName("HXB");
        setBankVersionName(ResManager.loadKDString("华夏银行直连版本","HxbMetaDataImpl_1",
                "ebg-receipt-banks-hxb-dc",new Object[0]));
        setDescription(ResManager.loadKDString("华夏银行","HxbMetaDataImpl_0",
                "ebg-receipt-banks-hxb-dc",new Object[0]));
        setKeyNames(Lists.newArrayList( ResManager.loadKDString("华夏银行","HxbMetaDataImpl_0",
                "ebg-receipt-banks-hxb-dc",new Object[0]), ResManager.loadKDString("华夏","HxbMetaDataImpl_2",
                "ebg-receipt-banks-hxb-dc",new Object[0])));

    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Login fields in display order: IP and port with empty defaults, then customer number and
        // test date with no default, then protocol fixed read-only at tcp, timeout defaulting to
        // 3, and charset fixed read-only at GBK.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("ip",
                        ResManager.loadKDString("前置机IP地址","HxbMetaDataImpl_3",
                                "ebg-receipt-banks-hxb-dc",new Object[0]), "", false, false),
                BankLoginConfigUtil.getBankLoginConfig("exchangePort",
                        ResManager.loadKDString("通信端口","HxbMetaDataImpl_4",
                                "ebg-receipt-banks-hxb-dc",new Object[0]), "", false, false),
                BankLoginConfigUtil.getBankLoginConfig(CUST_NO, ResManager.loadKDString("网银客户号（银行提供）","HxbMetaDataImpl_5",
                        "ebg-receipt-banks-hxb-dc",new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig(TEST_TIME, ResManager.loadKDString("银行测试环境时间，格式:yyyyMMdd","HxbMetaDataImpl_6",
                        "ebg-receipt-banks-hxb-dc",new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol", ResManager.loadKDString("通讯协议","HxbMetaDataImpl_7",
                        "ebg-receipt-banks-hxb-dc",new Object[0]),
                        "tcp").set2ReadOnly(),
                BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("超时设置","HxbMetaDataImpl_8",
                        "ebg-receipt-banks-hxb-dc",new Object[0]), "3"),
                BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集","HxbMetaDataImpl_9",
                        "ebg-receipt-banks-hxb-dc",new Object[0]), "GBK").set2ReadOnly()
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // Each option is given as parallel lists of stored values and display names.
        // isNSyncDownloadReceipt defaults to "on" and isUseNewRule defaults to "false". The
        // isUseNewRule key and its true/false values mirror the field declared in HxbDcCommConfig.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("isNSyncDownloadReceipt",
                        new MultiLangEnumBridge("报文回单异步下载开关", "HxbMetaDataImpl_10", "ebg-receipt-banks-hxb-dc"),
                        new MultiLangEnumBridge("xml报文格式回单开启异步下载时，直接从银企数据库查询回单，不可联机向银行请求下载回单，关闭异步下载时，每次查询电子回单都同步向银行联机查询，本参数仅当回单获取方式为报文时生效。", "HxbMetaDataImpl_11", "ebg-receipt-banks-hxb-dc"),
                        Lists.newArrayList("on", "off"),
                        Lists.newArrayList(PropertiesOptions.ON_NAME, PropertiesOptions.OFF_NAME),
                        "on",
                        false, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("isUseNewRule",
                        new MultiLangEnumBridge("是否使用新的回单规则生成回单匹配码", "HxbMetaDataImpl_12", "ebg-receipt-banks-hxb-dc"),
                        new MultiLangEnumBridge("新的回单匹配码规则采用六字段规则生成，旧的匹配码组成为交易日期、流水号、借贷标记、交易金额、对方账号，默认生成的匹配码规则为旧规则", "HxbMetaDataImpl_13", "ebg-receipt-banks-hxb-dc"),
                        Lists.newArrayList("true", "false"),
                        Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                        "false",
                        false, false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // BankReceiptFetchListImpl builds a task's file list while the task is PROCESSING, and
        // BankReceiptDownloadImpl fetches those files once the task is DOWNLOADING.
        return Lists.newArrayList(ReceiptImpl.class, FileReceiptImpl.class, BankReceiptFetchListImpl.class,BankReceiptDownloadImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence ID creator is registered for this version.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No detail sequence ID creator is registered either.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on every call rather than cached.
        return new BankBusinessConfig();
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }
}
