/*
 * Describes the GHB_DC bank version to the receipt framework: connection defaults, localized
 * display names, one extra login field and the service classes that handle receipts. The service
 * list joins the shared file-receipt query with this version's fetch-list and download handlers.
 * Property settings come from BankBusinessConfig. No batch or detail sequence-ID creators are
 * registered, so both of those lists are empty.
 */
package kd.ebg.receipt.banks.ghb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.ghb.dc.constants.GhbDcConstants;
import kd.ebg.receipt.banks.ghb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.ghb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

public class GhbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    @Override
    public void baseConfigInit() {
        setExchangeProtocol("http");
        // The timeout is passed as 3, and its unit is fixed by the template rather than here.
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        // The bank name and the keyword list use the same resource key, so changing that
        // translation changes both.
        setBankName(ResManager.loadKDString("华兴银行","GhbDcMetaDataImpl_0",
                "ebg-receipt-banks-ghb-dc",
                new Object[]{}));
        setBankVersionID(GhbDcConstants.VERSION_ID);
        setBankShortName("GHB");

        // The version name and the description share one resource key, so they always show the
        // same text.
        setBankVersionName(ResManager.loadKDString("华兴银行直连版","GhbDcMetaDataImpl_1",
                "ebg-receipt-banks-ghb-dc",
                new Object[]{}));
        setDescription(ResManager.loadKDString("华兴银行直连版","GhbDcMetaDataImpl_1",
                "ebg-receipt-banks-ghb-dc",
                new Object[]{}));
        setKeyNames(Lists.newArrayList(
                ResManager.loadKDString("华兴银行","GhbDcMetaDataImpl_0",
                        "ebg-receipt-banks-ghb-dc",
                        new Object[]{})));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Adds one login field, CUSTNO, with a localized label. GhbDcCommConfig declares a
        // required setting under the same CUSTNO name for this version.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("CUSTNO",
                        ResManager.loadKDString("客户号","GhbDcMetaDataImpl_2",
                                "ebg-receipt-banks-ghb-dc",
                                new Object[]{}))
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
       // BankReceiptFetchListImpl takes tasks in PROCESSING status and BankReceiptDownloadImpl
       // takes those in DOWNLOADING status, so the two cover different stages of one task.
       return Lists.newArrayList(
               FileReceiptImpl.class,
               BankReceiptFetchListImpl.class,
               BankReceiptDownloadImpl.class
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

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public boolean showAchieveWay() {
        // Returning false turns off the achieve-way display for this bank version.
        return false;
    }
}
