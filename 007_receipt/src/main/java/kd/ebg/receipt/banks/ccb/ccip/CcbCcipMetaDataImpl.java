/*
 * Registers the CCB_CCIP bank version with the receipt framework: HTTP transport, a timeout value
 * of 3 and UTF-8, the display names and key names, two extra bank-login fields, and the receipt
 * service classes. The login fields ccipPushMode and ebgProxyFilePort are the ones
 * CCBCCIPCommConfig reads. The services are file-receipt query and BankReceiptDownloadImpl. No
 * batch or detail sequence-ID creators are registered, and the property items come from
 * BankBusinessConfig.
 */
package kd.ebg.receipt.banks.ccb.ccip;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * 建设银行现金管理直连版（CCB_CCIP）：注册回单文件查询与回单下载。
 */
public class CcbCcipMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("http");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("建设银行", "CcbCcipMetaDataImpl_0", "ebg-receipt-banks-ccb-ccip", new Object[0]));
        // Same ID as BankBusinessConfig.getBankVersionID and the bankVersionID on
        // CCBCCIPCommConfig's @EBConfigMarkType.
        setBankVersionID("CCB_CCIP");
        setBankShortName("CCB");
        setBankVersionName(ResManager.loadKDString("建设银行现金管理直连版", "CcbCcipMetaDataImpl_1", "ebg-receipt-banks-ccb-ccip", new Object[0]));
        setDescription(ResManager.loadKDString("建设银行现金管理直连版", "CcbCcipMetaDataImpl_1", "ebg-receipt-banks-ccb-ccip", new Object[0]));
        // Both the short and the full bank name are listed as key names.
        setKeyNames(Lists.newArrayList(
                ResManager.loadKDString("建设银行", "CcbCcipMetaDataImpl_0", "ebg-receipt-banks-ccb-ccip", new Object[0]),
                ResManager.loadKDString("中国建设银行", "CcbCcipMetaDataImpl_2", "ebg-receipt-banks-ccb-ccip", new Object[0])));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // ccipPushMode defaults to "false", which is proxy mode, so files are fetched through the
        // front proxy unless it is changed. ebgProxyFilePort has no default and is marked as an
        // integer port by set2IntegerPort.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ccipPushMode",
                        new MultiLangEnumBridge("回单推送模式", "CcbCcipMetaDataImpl_3", "ebg-receipt-banks-ccb-ccip"),
                        new MultiLangEnumBridge("true：回单由银行推送；false：通过前置代理下载回单文件", "CcbCcipMetaDataImpl_4", "ebg-receipt-banks-ccb-ccip"),
                        "false", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("ebgProxyFilePort",
                        new MultiLangEnumBridge("前置代理文件端口", "CcbCcipMetaDataImpl_5", "ebg-receipt-banks-ccb-ccip"),
                        new MultiLangEnumBridge("前置代理下载回单文件的端口", "CcbCcipMetaDataImpl_6", "ebg-receipt-banks-ccb-ccip"),
                        "", false, false).set2IntegerPort());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only two services are registered: file-receipt query and download. This version has no
        // separate list-fetch service.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptDownloadImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Both this list and the detail one are empty, so the version creates no sequence IDs of
        // its own.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }
}
