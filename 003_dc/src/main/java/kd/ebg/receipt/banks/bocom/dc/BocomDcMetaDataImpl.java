/*
 * Describes the BOCOM_DC receipt channel: its default transport settings, display names and search
 * keywords, the login fields an administrator fills in, and the service classes that do the
 * receipt work. baseConfigInit and metaDataInit fill the inherited template's settings. The
 * getters build and return a new list on each call. The defaults set in baseConfigInit match the
 * defaults offered in the login extra config. No batch or detail sequence ID creators are
 * registered.
 */
package kd.ebg.receipt.banks.bocom.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.bocom.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.bocom.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * 交通银行
 *
 */
public class BocomDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Login-config key for the enterprise code issued by the bank; the same string is the field
     * key in getBankLoginExtraConfig.
     */
    public static final String corp_no = "corp_no";
    /**
     * Login-config key for the enterprise user number issued by the bank, used the same way as
     * corp_no.
     */
    public static final String user_no = "user_no";

    /**
     * 配置银行配置默认选项
     *
     */
    @Override
    public void baseConfigInit() {

        // These defaults match the values given in getBankLoginExtraConfig, where protocol and
        // charset are read-only; changing one place without the other leaves the template and the
        // login form disagreeing.
        setExchangeProtocol("http");
        // Same default as the "3" given to the timeout login field.
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {

        setBankName(ResManager.loadKDString("交通银行", "BocomDcMetaDataImpl_0", "ebg-receipt-banks-bocom-dc", new Object[0]));
        // These strings equal BANK_VERSION_ID and BANK_ID in BOCOM_DC_Constants, so both places
        // must change together.
        setBankVersionID("BOCOM_DC");
        setBankShortName("BOCOM");
        setBankVersionName(ResManager.loadKDString("中国交通银行直联版", "BocomDcMetaDataImpl_1", "ebg-receipt-banks-bocom-dc", new Object[0]));
        setDescription(ResManager.loadKDString("交通银行", "BocomDcMetaDataImpl_0", "ebg-receipt-banks-bocom-dc", new Object[0]));
        // Three alias keywords; resource key BocomDcMetaDataImpl_0 is shared with the bank name
        // and description, so one translation covers all of them.
        setKeyNames(com.google.common.collect.Lists.newArrayList(
                ResManager.loadKDString("交行", "BocomDcMetaDataImpl_2", "ebg-receipt-banks-bocom-dc", new Object[0]),
                ResManager.loadKDString("交通银行", "BocomDcMetaDataImpl_0", "ebg-receipt-banks-bocom-dc", new Object[0]),
                ResManager.loadKDString("交通行", "BocomDcMetaDataImpl_3", "ebg-receipt-banks-bocom-dc", new Object[0])
        ));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // ip and exchangePort locate the bank's enterprise-side communication machine. The last
        // three fields repeat the baseConfigInit defaults, and set2ReadOnly locks protocol and
        // charset, so timeout is the only one of the three that can be edited.
        return com.google.common.collect.Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("ip", ResManager.loadKDString("'交通银行网银企业端通讯机'的IP", "BocomDcMetaDataImpl_4", "ebg-receipt-banks-bocom-dc", new Object[0]), "", false, false),
                BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("'交通银行网银企业端通讯机'的'本机HTTP端口'", "BocomDcMetaDataImpl_5", "ebg-receipt-banks-bocom-dc", new Object[0]), "", false, false),
                BankLoginConfigUtil.getBankLoginConfig(corp_no, ResManager.loadKDString("企业代码（银行提供）", "BocomDcMetaDataImpl_6", "ebg-receipt-banks-bocom-dc", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig(user_no, ResManager.loadKDString("企业用户号（银行提供）", "BocomDcMetaDataImpl_7", "ebg-receipt-banks-bocom-dc", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol", ResManager.loadKDString("通讯协议", "BocomDcMetaDataImpl_8", "ebg-receipt-banks-bocom-dc", new Object[0]), "http").set2ReadOnly(),
                BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("超时设置", "BocomDcMetaDataImpl_9", "ebg-receipt-banks-bocom-dc", new Object[0]), "3"),
                BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集", "BocomDcMetaDataImpl_10", "ebg-receipt-banks-bocom-dc", new Object[0]), "GBK").set2ReadOnly()
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // A single receipt-level field, the customer number; the same resource string is passed
        // for both text arguments.
        return com.google.common.collect.Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("customNo", ResManager.loadKDString("交通银行客户号", "BocomDcMetaDataImpl_11", "ebg-receipt-banks-bocom-dc", new Object[0]), ResManager.loadKDString("交通银行客户号", "BocomDcMetaDataImpl_11", "ebg-receipt-banks-bocom-dc", new Object[0]), "", false, true));
    }


    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The shared FileReceiptImpl plus this package's download and fetch-list handlers.
        return com.google.common.collect.Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptDownloadImpl.class,
                BankReceiptFetchListImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty list, so the channel supplies no batch sequence ID creator.
        return com.google.common.collect.Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty list, so the channel supplies no detail sequence ID creator.
        return com.google.common.collect.Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig instance is created on each call.
        return new BankBusinessConfig();
    }
}
