/*
 * Registers the ZYB_DC bank version with the framework. baseConfigInit sets the transport, timeout
 * and charset, and metaDataInit sets the localized names and identifiers. getBankLoginExtraConfig
 * adds the Password login field, and getBizImplClasses lists the service classes this version
 * offers for receipts.
 */
package kd.ebg.receipt.banks.zyb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zyb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.zyb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * 银行元数据入口
 */
public class ZybDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("http");
        setTimeOut(3);
        // 请求与响应报文均为 GBK
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中原银行", "ZybDcMetaDataImpl_0", "ebg-receipt-banks-zyb-dc", new Object[0]));
        // 与文件名解析器的银行版本一致
        setBankVersionID("ZYB_DC");
        setBankShortName("ZYB");
        setBankVersionName(ResManager.loadKDString("中原银行直联版", "ZybDcMetaDataImpl_1", "ebg-receipt-banks-zyb-dc", new Object[0]));
        // The description reuses the resource key of the version name, so the two always show the
        // same text.
        setDescription(ResManager.loadKDString("中原银行直联版", "ZybDcMetaDataImpl_1", "ebg-receipt-banks-zyb-dc", new Object[0]));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("中原银行", "ZybDcMetaDataImpl_0", "ebg-receipt-banks-zyb-dc", new Object[0])));
    }

    /**
     * Password 随明细查询和回单打印的 URI 上送。
     */
    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Password is built as a password-type field with an empty default. HisDetailImpl reads it
        // by the key Password, so the two keys must stay equal.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("Password",
                        ResManager.loadKDString("用户密码", "ZybDcMetaDataImpl_2", "ebg-receipt-banks-zyb-dc", new Object[0]),
                        ResManager.loadKDString("银行提供", "ZybDcMetaDataImpl_3", "ebg-receipt-banks-zyb-dc", new Object[0]), "").set2password());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Receipt work for this version goes through these three classes: the file receipt query,
        // the list fetch step and the download step, which takes DOWNLOADING tasks.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class
        );
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }
}
