/*
 * Describes the PSBC_SRDC receipt bank version to the framework: its connection defaults, display
 * names, login and receipt settings, and the service classes it runs. baseConfigInit and the login
 * fields both default to tcp, a timeout of 3 and GBK, so a change to one default should be matched
 * in the other. getBankVersionMetaInfo builds the version metadata, taking a concurrency count
 * from a JVM system property. getPropertyConfig links this version to BankBusinessConfig, and
 * getBizImplClasses lists the four service classes the framework uses for it.
 */
package kd.ebg.receipt.banks.psbc.srdc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.psbc.srdc.constant.PsbcdcConstant;
import kd.ebg.receipt.banks.psbc.srdc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.psbc.srdc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

public class PsbcSrdcMetaDateImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Login field keys; each must equal the literal key for the same field in
     * getBankLoginExtraConfig, which spells the keys out rather than using these constants.
     */
    public static final String OUT_SYS_CODE = "Outsys_Code";
    public static final String GROUPNUM = "groupNum";
    public static final String TRANS_DATE = "transDate";


    @Override
    public void baseConfigInit() {
        // The protocol, timeout and charset here match the defaults of the exchangeProtocol,
        // timeout and charset login fields below.
        this.setExchangeProtocol("tcp");
        this.setTimeOut(3);
        this.setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("中国邮政储蓄银行", "PsbcSrdcMetaDateImpl_0", "ebg-receipt-banks-psbc-srdc", new Object[0]));
        this.setBankVersionID("PSBC_SRDC");
        this.setBankShortName("PSBC");
        this.setBankVersionName(PsbcdcConstant.VERSION_NAME);
        this.setDescription(ResManager.loadKDString("中国邮政储蓄银行", "PsbcSrdcMetaDateImpl_0", "ebg-receipt-banks-psbc-srdc", new Object[0]));
        this.setKeyNames(Lists.newArrayList(new String[]{ResManager.loadKDString("中国邮政储蓄银行", "PsbcSrdcMetaDateImpl_0", "ebg-receipt-banks-psbc-srdc", new Object[0]), ResManager.loadKDString("邮政", "PsbcSrdcMetaDateImpl_1", "ebg-receipt-banks-psbc-srdc", new Object[0])}));
    }

    @Override
    public BankVersionMetaInfo getBankVersionMetaInfo() {
        // The property name is PSBC_SRDC_concurrentCount, so -DPSBC_SRDC_concurrentCount=5 gives
        // 5; if the property is unset, empty or not an integer, the count stays 0 because the
        // parse error is swallowed.
        String cacheName = PsbcdcConstant.VERSION_ID + "_concurrentCount";
        int concurrentCount = 0;
        try {
            if (!StringUtils.isEmpty(System.getProperty(cacheName)))
                concurrentCount = Integer.parseInt(System.getProperty(cacheName));
        } catch (Exception e) {
        }
        // Bank name, description and key names come from the same resource keys as metaDataInit,
        // but the version name comes from key PsbcSrdcMetaDateImpl_2 rather than
        // PsbcdcConstant.VERSION_NAME.
        return BankVersionMetaInfo.builder().bankShortName("PSBC").bankName(ResManager.loadKDString("中国邮政储蓄银行", "PsbcSrdcMetaDateImpl_0", "ebg-receipt-banks-psbc-srdc", new Object[0])).bankVersionID("PSBC_SRDC").bankVersionName(ResManager.loadKDString("中国邮政储蓄银行直联系统", "PsbcSrdcMetaDateImpl_2", "ebg-receipt-banks-psbc-srdc", new Object[0])).description(ResManager.loadKDString("中国邮政储蓄银行", "PsbcSrdcMetaDateImpl_0", "ebg-receipt-banks-psbc-srdc", new Object[0])).keyNames(Lists.newArrayList(new String[]{ResManager.loadKDString("中国邮政储蓄银行", "PsbcSrdcMetaDateImpl_0", "ebg-receipt-banks-psbc-srdc", new Object[0]), ResManager.loadKDString("邮政", "PsbcSrdcMetaDateImpl_1", "ebg-receipt-banks-psbc-srdc", new Object[0])})).concurrentCount(concurrentCount).build();
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Ten login fields in this order: ip; exchangePort as an integer port; optional groupNum
        // and Outsys_Code; exchangeUri, which its hint says to fill only for http;
        // exchangeProtocol defaulting to tcp; timeout in minutes defaulting to 3 as an integer;
        // read-only charset GBK; and optional transDate in yyyyMMdd for the bank test environment.
        return Lists.newArrayList(BankLoginConfigUtil.getBankLoginConfig("ip", ResManager.loadKDString("前置机IP地址", "PsbcSrdcMetaDateImpl_3", "ebg-receipt-banks-psbc-srdc", new Object[0])), BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("通讯端口号", "PsbcSrdcMetaDateImpl_4", "ebg-receipt-banks-psbc-srdc", new Object[0])).set2IntegerPort(), BankLoginConfigUtil.getBankLoginConfig("groupNum", ResManager.loadKDString("集团客户号", "PsbcSrdcMetaDateImpl_5", "ebg-receipt-banks-psbc-srdc", new Object[0]), ResManager.loadKDString("请填入签约时银行提供的集团客户号", "PsbcSrdcMetaDateImpl_6", "ebg-receipt-banks-psbc-srdc", new Object[0]), "").set2Nullable(), BankLoginConfigUtil.getBankLoginConfig("Outsys_Code", ResManager.loadKDString("外系统代码", "PsbcSrdcMetaDateImpl_7", "ebg-receipt-banks-psbc-srdc", new Object[0]), ResManager.loadKDString("（7位，银行方提供，可为空）", "PsbcSrdcMetaDateImpl_8", "ebg-receipt-banks-psbc-srdc", new Object[0]), "").set2Nullable(), BankLoginConfigUtil.getBankLoginConfig("exchangeUri", ResManager.loadKDString("URI路径", "PsbcSrdcMetaDateImpl_9", "ebg-receipt-banks-psbc-srdc", new Object[0]), ResManager.loadKDString("通讯协议*选择http时填写/custagent/customer/msg，否则留空", "PsbcSrdcMetaDateImpl_10", "ebg-receipt-banks-psbc-srdc", new Object[0]), "", false), BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol", ResManager.loadKDString("通讯协议", "PsbcSrdcMetaDateImpl_11", "ebg-receipt-banks-psbc-srdc", new Object[0]), "tcp"), BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("超时设置（分钟）", "PsbcSrdcMetaDateImpl_12", "ebg-receipt-banks-psbc-srdc", new Object[0]), "3", false, false).set2Integer(), BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集", "PsbcSrdcMetaDateImpl_13", "ebg-receipt-banks-psbc-srdc", new Object[0]), "GBK").set2ReadOnly(), BankLoginConfigUtil.getBankLoginConfig("transDate", ResManager.loadKDString("银行测试环境清算日期", "PsbcSrdcMetaDateImpl_14", "ebg-receipt-banks-psbc-srdc", new Object[0]), ResManager.loadKDString("银行测试环境清算日期，用于测试环境，格式为yyyyMMdd", "PsbcSrdcMetaDateImpl_15", "ebg-receipt-banks-psbc-srdc", new Object[0]), "").set2Nullable());
    }

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // One switch, is_support_today_receipt, with values true and false shown as yes and no and
        // defaulting to false; its hint says that true makes same-day receipts get created
        // automatically.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("is_support_today_receipt", new MultiLangEnumBridge("是否支持当日回单", "PsbcSrdcMetaDateImpl_16", "ebg-receipt-banks-psbc-srdc"), new MultiLangEnumBridge("1.如果支持，则会自动创建当日回单", "PsbcSrdcMetaDateImpl_17", "ebg-receipt-banks-psbc-srdc"), Lists.newArrayList(new String[]{"true", "false"}), Lists.newArrayList(new MultiLangEnumBridge[]{PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME}), "false", false, false, false));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The four service classes registered for this version; DetailImpl is named fully
        // qualified from the service.detail package instead of being imported.
        return Lists.newArrayList(new Class[]{FileReceiptImpl.class, BankReceiptFetchListImpl.class, BankReceiptDownloadImpl.class, kd.ebg.receipt.banks.psbc.srdc.service.detail.DetailImpl.class});
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch or detail sequence-ID creators are registered, so this list and the next are
        // both empty.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Each call returns a new BankBusinessConfig, whose property item list is empty.
        return new BankBusinessConfig();
    }
}
