/*
 * Describes the ZJRC_DC bank to the receipt framework through the template's hooks. baseConfigInit
 * and metaDataInit fill in the connection settings and the display metadata. getBizImplClasses
 * names the service classes that handle receipt work. The other hooks give one login setting for
 * receipt types, no sequence-ID creators, and a fresh BankBusinessConfig for properties.
 */
package kd.ebg.receipt.banks.zjrc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zjrc.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.zjrc.dc.service.BankReceiptFetchListImpl;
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
 * 银行元数据入口
 **/
public class ZjrcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    
    @Override
    public void baseConfigInit() {
        // The bank is reached over http with UTF-8 encoding; the timeout of 3 goes to the template
        // as is.
        setExchangeProtocol("http");
        setTimeOut(3);
        setCharSet("UTF-8");
    }
    
    @Override
    public void metaDataInit() {
        // The bank name, description and sole key name share one localized string, so changing
        // resource key ZjrcMetaDataImpl_0 changes all three.
        setBankName(ResManager.loadKDString("浙江农信社联合社",  "ZjrcMetaDataImpl_0", "ebg-receipt-banks-zjrc-dc", new Object[0]));
        // This matches the version ID returned by BankBusinessConfig, so the metadata and the
        // property config name the same bank version.
        setBankVersionID("ZJRC_DC");
        setBankShortName("ZJRC");
        setBankVersionName(ResManager.loadKDString("浙江农信社联合社直联版",  "ZjrcMetaDataImpl_1", "ebg-receipt-banks-zjrc-dc", new Object[0]));
        setDescription(ResManager.loadKDString("浙江农信社联合社",  "ZjrcMetaDataImpl_0", "ebg-receipt-banks-zjrc-dc", new Object[0]));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("浙江农信社联合社",  "ZjrcMetaDataImpl_0", "ebg-receipt-banks-zjrc-dc", new Object[0])));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // These three classes are the services this bank version registers: the file receipt
        // query, the list fetch, and the download step that reports what was already fetched.
        return Lists.newArrayList(
            FileReceiptImpl.class,
            BankReceiptFetchListImpl.class,
            BankReceiptDownloadImpl.class
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // Adds a single login setting, warrantType. Its help text asks the user to list the
        // receipt types to download, separated by semicolons. The remaining arguments are an empty
        // string and two false flags, passed as they stand.
        return Lists.newArrayList(
            BankLoginConfigUtil.getMlBankLoginConfig(
                "warrantType",
                new MultiLangEnumBridge(
                    "回单类型",
                    "ZjrcMetaDataImpl_2",
                    "ebg-receipt-banks-zjrc-dc"
                ),
                new MultiLangEnumBridge(
                    "浙江农信社回单类型包括结算业务回单、单笔利息回单、集中收费回单、中间业务回单、其他业务回单，将需要下载的回单类型填写至配置项内，用分号分隔开。",
                    "ZjrcMetaDataImpl_4",
                    "ebg-receipt-banks-zjrc-dc"
                ),
                "",
                false,
                false
        ));
    }
    
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list means this bank version registers no batch sequence-ID creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list means this bank version registers no detail sequence-ID creator.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is built on every call rather than kept.
        return new BankBusinessConfig();
    }
}
