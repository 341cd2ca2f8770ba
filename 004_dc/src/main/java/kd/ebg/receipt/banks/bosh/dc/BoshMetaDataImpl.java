/*
 * Registers the BOSH_DC bank version with the receipt framework. It sets base transport settings,
 * the bank names and the extra login fields, and it names the service classes and the property
 * config. Of the two bank services, the fetch-list class handles tasks in PROCESSING status and
 * downloads the files itself. The download class handles DOWNLOADING status and only returns the
 * stored records. No batch or detail sequence-ID creators are supplied.
 */
package kd.ebg.receipt.banks.bosh.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.bosh.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.bosh.dc.service.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

public class BoshMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("http");
        this.setTimeOut(3);
        // Text sent to and read from the bank is encoded as GBK rather than UTF-8.
        this.setCharSet("GBK");//编码格式

    }

    @Override
    public void metaDataInit() {

        this.setBankName(ResManager.loadKDString("上海银行", "BoshMetaDataImpl_0", "ebg-receipt-banks-bosh-dc", new Object[0]));

        // Same ID as BankBusinessConfig.getBankVersionID and the backup-path key in
        // BankReceiptFetchListImpl; all three must change together.
        this.setBankVersionID("BOSH_DC");
        this.setBankShortName("BOSH");

        this.setBankVersionName(ResManager.loadKDString("上海银行直联版", "BoshMetaDataImpl_1", "ebg-receipt-banks-bosh-dc", new Object[0]));
        this.setDescription(ResManager.loadKDString("上海银行", "BoshMetaDataImpl_0", "ebg-receipt-banks-bosh-dc", new Object[0]));
        // The only key name is the same localized bank name used for the bank name and the
        // description.
        this.setKeyNames(Lists.newArrayList(ResManager.loadKDString("上海银行", "BoshMetaDataImpl_0", "ebg-receipt-banks-bosh-dc", new Object[0])));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // FileReceiptImpl is listed first, followed by this bank's two stage handlers. Each
        // handler claims a task through its own match method.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptDownloadImpl.class,//回单文件下载
                BankReceiptFetchListImpl.class//获取回单文件列表
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Adds two login fields for the signing service: a port with empty defaults and a protocol
        // that defaults to "TCP".
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("signPort", "签名服务端口号", "", "", false, false),
                BankLoginConfigUtil.getBankLoginConfig("signProtocol", "签名协议", "TCP", true, false, false)
        );
    }

    //不支持
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list means this version contributes no batch sequence-ID creator.
        return Lists.newArrayList(

        );
    }

    //不支持
    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list means this version contributes no detail sequence-ID creator.
        return Lists.newArrayList(

        );
    }

    /**
     * 实现银行版本属性配置接口，加载到系统
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Each call creates a new config object, but the item it exposes is static, so all of them
        // read the same setting.
        return new BankBusinessConfig();
    }

}
