/*
 * Registers the ZSB_DC version with the framework. It sets the connection defaults, the bank names
 * shown to users, one extra bank-login field, and the three service classes that make up the
 * receipt flow.
 */
package kd.ebg.receipt.banks.zsb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zsb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.zsb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * 浙商银行直连版元数据
 */
public class ZsbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Login field read by ZsbDcCommConfig and sent as cms_corp_no.
     */
    public static final String CORP_NO = "corpNo";

    @Override
    public void baseConfigInit() {
        // The request is GBK XML over a plain socket (ZsbBankReceiptRequestImpl forces tcp).
        setExchangeProtocol("tcp");
        // Passed to the template unchanged, in whatever unit the template's setTimeOut expects.
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // One localized bank name, loaded from a single resource key, serves as the bank name, the
        // description and the only key name.
        setBankName(ResManager.loadKDString("浙商银行", "ZsbDcMetaDataImpl_0", "ebg-receipt-banks-zsb-dc", new Object[0]));
        setBankVersionID("ZSB_DC");
        setBankShortName("ZSB");
        setBankVersionName(ResManager.loadKDString("浙商银行直连版", "ZsbDcMetaDataImpl_1", "ebg-receipt-banks-zsb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("浙商银行", "ZsbDcMetaDataImpl_0", "ebg-receipt-banks-zsb-dc", new Object[0]));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("浙商银行", "ZsbDcMetaDataImpl_0", "ebg-receipt-banks-zsb-dc", new Object[0])));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Adds one field beyond the template's own, stored under the corpNo key and labelled as
        // the customer number the bank provides.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(CORP_NO, ResManager.loadKDString("企业客户号（银行提供）", "ZsbDcMetaDataImpl_2", "ebg-receipt-banks-zsb-dc", new Object[0]))
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The query handler comes first, then the list step and the download step. The download
        // class takes over tasks once they reach the DOWNLOADING state.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class
        );
    }
}
