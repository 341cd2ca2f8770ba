/*
 * Registers the GZC_DC bank version with the receipt framework. It sets the connection basics:
 * HTTP, UTF-8 and a timeout value of 3. It sets the bank names and the version ID, and declares
 * one extra login field for the enterprise user number. It lists the service classes that handle
 * receipts and the history detail query, and it supplies BankBusinessConfig as the property
 * configuration. It registers no batch or detail sequence ID creators.
 */
package kd.ebg.receipt.banks.gzc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.gzc.dc.services.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.gzc.dc.services.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

public class GzcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Key of the extra login parameter; GZC_DC_Packer reads the same literal "entUserId" to fill
     * the EntUserId header element, so the two strings must stay identical.
     */
    public final static String EntUserId = "entUserId";

    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("http");
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("赣州银行", "GzcMetaDataImpl_0", "ebg-receipt-banks-gzc-dc", new Object[0]));
        // Must equal the ID returned by BankBusinessConfig.getBankVersionID so that both describe
        // the same bank version.
        this.setBankVersionID("GZC_DC");
        this.setBankShortName("GZC");
        this.setBankVersionName(ResManager.loadKDString("赣州银行直联版", "GzcMetaDataImpl_1", "ebg-receipt-banks-gzc-dc", new Object[0]));
        this.setDescription(ResManager.loadKDString("赣州银行", "GzcMetaDataImpl_0", "ebg-receipt-banks-gzc-dc", new Object[0]));
        this.setKeyNames(Lists.newArrayList(ResManager.loadKDString("赣州银行", "GzcMetaDataImpl_0", "ebg-receipt-banks-gzc-dc", new Object[0])));
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }

    /**
     * Declares a single extra login field under the EntUserId key, with its label and help text
     * loaded as localised resources.
     */
    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList(BankLoginConfigUtil.getBankLoginConfig(EntUserId, ResManager.loadKDString("银企通用户号", "GzcMetaDataImpl_2", "ebg-receipt-banks-gzc-dc", new Object[0]),
                ResManager.loadKDString("银企通用户号,接入系统用户标识,由银行提供", "GzcMetaDataImpl_3", "ebg-receipt-banks-gzc-dc", new Object[0]), "", false, false));
    }

    /**
     * Services the framework can use for this bank: the shared file receipt query, receipt list
     * fetching, receipt download, and the history detail query in DetailImpl.
     */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(FileReceiptImpl.class, BankReceiptFetchListImpl.class, BankReceiptDownloadImpl.class, kd.ebg.receipt.banks.gzc.dc.services.detail.DetailImpl.class);
    }

    /**
     * Returns an empty list, so this version contributes no batch sequence ID creators;
     * getDetailSeqIDClasses below does the same for detail IDs.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Creates a new BankBusinessConfig on each call.
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }
}
