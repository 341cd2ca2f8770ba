/*
 * Registers the CRCB_DC bank version: HTTP transport with UTF-8, the bank names, one login field
 * holding the receipt download address prefix, and three receipt services for file query, list
 * fetch and download. It creates no sequence IDs of its own. Its property items come from
 * BankBusinessConfig, whose version ID matches the one set here.
 */
package kd.ebg.receipt.banks.crcb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.crcb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.crcb.dc.service.receipt.BankReceiptFetchListImpl;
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
 * 重庆农商行直联版（CRCB_DC）：注册回单文件列表、回单下载和回单文件查询。
 */
public class CrcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("http");
        setTimeOut(3);
        // This is the same charset as RequestPacker.CHARSET, which is used both for packing and
        // for parsing messages.
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("重庆农商银行", "CrcbDcMetaDataImpl_0", "ebg-receipt-banks-crcb-dc", new Object[0]));
        // Equals the ID returned by BankBusinessConfig.getBankVersionID.
        setBankVersionID("CRCB_DC");
        setBankShortName("CRCB");
        setBankVersionName(ResManager.loadKDString("重庆农商银行直联版", "CrcbDcMetaDataImpl_1", "ebg-receipt-banks-crcb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("重庆农商银行直联版", "CrcbDcMetaDataImpl_1", "ebg-receipt-banks-crcb-dc", new Object[0]));
        // Both the short and the full bank name are listed as key names.
        setKeyNames(Lists.newArrayList(
                ResManager.loadKDString("重庆农商银行", "CrcbDcMetaDataImpl_0", "ebg-receipt-banks-crcb-dc", new Object[0]),
                ResManager.loadKDString("重庆农村商业银行", "CrcbDcMetaDataImpl_2", "ebg-receipt-banks-crcb-dc", new Object[0])));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // receipt_download_pre has no default, and its hint says the bank supplies the prefix for
        // download addresses.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("receipt_download_pre",
                        new MultiLangEnumBridge("回单文件下载地址", "CrcbDcMetaDataImpl_3", "ebg-receipt-banks-crcb-dc"),
                        new MultiLangEnumBridge("回单文件下载地址前缀，银行提供", "CrcbDcMetaDataImpl_4", "ebg-receipt-banks-crcb-dc"),
                        "", false, false));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // This list and the detail one are both empty, so there are no batch or detail sequence-ID
        // creators for this version.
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
