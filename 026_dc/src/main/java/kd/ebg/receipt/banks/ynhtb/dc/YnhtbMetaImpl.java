/*
 * Registers this bank version with the receipt framework. baseConfigInit sets the connection
 * defaults: protocol, timeout and charset. metaDataInit sets the display names, version ID, short
 * name and search keys, loading display text through ResManager so it can be localized.
 * getBizImplClasses names the handler classes that do the receipt work, and getPropertyConfig
 * returns a new BankBusinessConfig, which reports the same version ID. Extra login fields and both
 * kinds of sequence-ID creator are declared empty.
 */
package kd.ebg.receipt.banks.ynhtb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.ynhtb.dc.constants.YnhtbDcConstants;
import kd.ebg.receipt.banks.ynhtb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.ynhtb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

/*
 * 银行元数据
 */
public class YnhtbMetaImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Read from YnhtbDcConstants so that this metadata and BankBusinessConfig report one version
     * ID. The constant's own comment requires it to match the metadata version.
     */
    private static final String BANK_VERSION_ID = YnhtbDcConstants.VERSION_ID;

    /**
     * 初始化基础配置
     */
    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("http");
        this.setTimeOut(3);
        // Charset for the connection. YnhtbDcConstants.ENCODING holds GBK, a separate value that
        // this class does not read.
        this.setCharSet("UTF-8");
    }

    /**
     * 初始化元数据
     */
    @Override
    public void metaDataInit() {
        // The resource key YnhtbMetaImpl_0 is reused below for the description and the key names,
        // so all three always show the same localized text.
        this.setBankName(ResManager.loadKDString("云南红塔银行", "YnhtbMetaImpl_0", "ebg-receipt-banks-ynhtb-dc", new Object[0]));
        this.setBankVersionID(BANK_VERSION_ID);
        this.setBankShortName("YNHTB");
        this.setBankVersionName(ResManager.loadKDString("云南红塔银行直连版", "YnhtbMetaImpl_1", "ebg-receipt-banks-ynhtb-dc", new Object[0]));
        this.setDescription(ResManager.loadKDString("云南红塔银行", "YnhtbMetaImpl_0", "ebg-receipt-banks-ynhtb-dc", new Object[0]));
        // The single search key is the bank name, wrapped in a one-element list.
        this.setKeyNames(Lists.newArrayList(ResManager.loadKDString("云南红塔银行", "YnhtbMetaImpl_0", "ebg-receipt-banks-ynhtb-dc", new Object[0])));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // No extra login fields are declared for this bank, so an empty list is returned.
        return Lists.newArrayList();
    }

    /**
     * 业务实现类
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // BankReceiptFetchListImpl accepts tasks in PROCESSING status and BankReceiptDownloadImpl
        // accepts tasks in DOWNLOADING status, as their match methods show.
        return Lists.newArrayList(
                FileReceiptImpl.class
                , BankReceiptFetchListImpl.class
                , BankReceiptDownloadImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * 配置类
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Builds a new config object on every call instead of caching one.
        return new BankBusinessConfig();
    }


}
