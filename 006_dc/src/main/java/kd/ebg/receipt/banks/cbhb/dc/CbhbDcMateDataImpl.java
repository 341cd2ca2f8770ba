/*
 * Describes the Bohai Bank direct-link receipt version to the receipt framework. baseConfigInit
 * and metaDataInit set connection defaults and display metadata on the inherited template.
 * getBankLoginExtraConfig lists the extra login fields a user fills in for this bank, and
 * getBizImplClasses names the handler classes that process receipt tasks. No batch or detail
 * sequence-ID creators are registered, and property configuration comes from a new
 * BankBusinessConfig.
 */
package kd.ebg.receipt.banks.cbhb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

public class CbhbDcMateDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    public CbhbDcMateDataImpl() {
        super();
    }

    /**
     * Keys under which the login form stores the user ID and the enterprise customer number; the
     * same strings are passed as field keys in getBankLoginExtraConfig, so renaming them changes
     * where those values are stored.
     */
    public static final String userID = "userID";
    public static final String CifNo = "CifNo";


    @Override
    public void baseConfigInit() {
        //直联网关初始化
        setExchangeProtocol("http");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("渤海银行","CbhbDcMateDataImpl_0","ebg-receipt-banks-cbhb-dc", new Object[0]));
        // This literal must equal CbhbDcConstants.VERSION_ID, which BankBusinessConfig reports, so
        // that both describe the same version.
        setBankVersionID("CBHB_DC");
        setBankShortName("CBHB");
        setBankVersionName(ResManager.loadKDString("渤海银行直连版","CbhbDcMateDataImpl_1","ebg-receipt-banks-cbhb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("渤海银行","CbhbDcMateDataImpl_0","ebg-receipt-banks-cbhb-dc", new Object[0]));
        // The key-name list holds one entry, the same localized bank name used for the bank name
        // and the description.
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("渤海银行","CbhbDcMateDataImpl_0","ebg-receipt-banks-cbhb-dc", new Object[0])));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Only the user ID field is marked nullable here. The protocol and charset fields default
        // to "tcp" and "GBK" and are read-only, while timeout defaults to "3" and stays editable.
        // The fetch handler reads the ip and port through BankLoginProperties and the customer
        // number and user ID through its own config object.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(userID, ResManager.loadKDString("用户ID","CbhbDcMateDataImpl_2","ebg-receipt-banks-cbhb-dc", new Object[0])).set2Nullable(),
                BankLoginConfigUtil.getBankLoginConfig(CifNo, ResManager.loadKDString("企业客户号","CbhbDcMateDataImpl_3","ebg-receipt-banks-cbhb-dc", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig("ip", ResManager.loadKDString("银行前置机IP地址","CbhbDcMateDataImpl_4","ebg-receipt-banks-cbhb-dc", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("银行前置机服务端口号","CbhbDcMateDataImpl_5","ebg-receipt-banks-cbhb-dc", new Object[0]))
                , BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol", ResManager.loadKDString("通讯协议","CbhbDcMateDataImpl_6","ebg-receipt-banks-cbhb-dc", new Object[0]), "tcp").set2ReadOnly()
                , BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("超时设置","CbhbDcMateDataImpl_7","ebg-receipt-banks-cbhb-dc", new Object[0]), "3")
                , BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集","CbhbDcMateDataImpl_8","ebg-receipt-banks-cbhb-dc", new Object[0]), "GBK").set2ReadOnly()
        );
    }


    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Among these handlers, BankReceiptFetchListImpl matches tasks in PROCESSING status and
        // BankReceiptDownloadImpl matches tasks in DOWNLOADING status. Each handler's match method
        // decides which one runs for a task.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptDownloadImpl.class,
                BankReceiptFetchListImpl.class

        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list registers no batch sequence-ID creator for this version; the detail list
        // below is empty in the same way.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is built on every call; it holds no state besides the version ID it
        // reports.
        return new BankBusinessConfig();
    }
}
