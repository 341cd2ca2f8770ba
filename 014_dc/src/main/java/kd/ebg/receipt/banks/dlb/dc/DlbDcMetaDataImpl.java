/*
 * Describes one bank version to the receipt framework. baseConfigInit sets the transport, timeout
 * and character set, and metaDataInit sets the localized names and the "DLB_DC" version ID. The
 * list-returning overrides declare the login fields, front-proxy fields, service classes and
 * sequence-ID creators the framework should use. getPropertyConfig links this version to
 * BankBusinessConfig, whose version ID must match the one set here.
 */
package kd.ebg.receipt.banks.dlb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.dlb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.dlb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

public class DlbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * These constants are the keys under which getBankLoginConfig registers its fields, so stored
     * login values are looked up by these exact strings.
     */
    public static final String FRONT_USERNAME = "userName";//登录用户名
    public static final String FRONT_CIPHER = "cipher";//用户密码
    public static final String CORP_NO = "corpNo";//企业自身核心客户号（银行提供）
    public static final String CMS_CORP_NO = "cmsCorpNo";//现金管理平台客户号（银行提供）
    public static final String FILE_PORT = "filePort";
    public static final String WAITING_FOR_DATA = "waiting";


    @Override
    public void baseConfigInit() {
        // Bank traffic for this version uses TCP and is encoded as GBK, so text must use that
        // charset to decode correctly.
        setExchangeProtocol("tcp");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("大连银行", "DlbDcMetaDataImpl_0", "ebg-receipt-banks-dlb-dc", new Object[0]));
        // This ID must stay identical to BankBusinessConfig.getBankVersionID, or the property
        // config would not line up with this version.
        setBankVersionID("DLB_DC");
        setBankShortName("DLB");
        setBankVersionName(ResManager.loadKDString("大连银行直联版", "DlbDcMetaDataImpl_1", "ebg-receipt-banks-dlb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("大连银行", "DlbDcMetaDataImpl_0", "ebg-receipt-banks-dlb-dc", new Object[0]));
        // The single key name reuses the same resource key as the bank name and description, so
        // all three show the same localized text.
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("大连银行", "DlbDcMetaDataImpl_0", "ebg-receipt-banks-dlb-dc", new Object[0])));
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // Each field gets a key, a localized label and description, an empty default and two
        // flags. The cipher field is also marked as a password through set2password.
        return Lists.newArrayList(

                BankLoginConfigUtil.getBankLoginConfig(FRONT_USERNAME, ResManager.loadKDString("登录用户名", "DlbDcMetaDataImpl_2", "ebg-receipt-banks-dlb-dc", new Object[0]),
                        ResManager.loadKDString("前置机登录用户名", "DlbDcMetaDataImpl_3", "ebg-receipt-banks-dlb-dc", new Object[0]), "",
                        false, true),

                BankLoginConfigUtil.getBankLoginConfig(FRONT_CIPHER, ResManager.loadKDString("用户密码", "DlbDcMetaDataImpl_4", "ebg-receipt-banks-dlb-dc", new Object[0]),
                        ResManager.loadKDString("前置机用户密码", "DlbDcMetaDataImpl_5", "ebg-receipt-banks-dlb-dc", new Object[0]), "",
                        false, true).set2password(),

                BankLoginConfigUtil.getBankLoginConfig(CORP_NO, ResManager.loadKDString("客户号", "DlbDcMetaDataImpl_6", "ebg-receipt-banks-dlb-dc", new Object[0]),
                        ResManager.loadKDString("企业自身核心客户号（银行提供）", "DlbDcMetaDataImpl_7", "ebg-receipt-banks-dlb-dc", new Object[0]), "",
                        false, true),

                BankLoginConfigUtil.getBankLoginConfig(CMS_CORP_NO, ResManager.loadKDString("现金管理平台客户号", "DlbDcMetaDataImpl_8", "ebg-receipt-banks-dlb-dc", new Object[0]),
                        ResManager.loadKDString("现金管理平台客户号（银行提供）", "DlbDcMetaDataImpl_9", "ebg-receipt-banks-dlb-dc", new Object[0]), "",
                        false, true)
        );
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // The proxy IP may be left empty; its description says it is needed only for payroll
        // disbursement. The port is an integer defaulting to "2359" and capped at 65535, the
        // highest TCP port. Its description says batch payment and transaction detail need it.
        // Protocol "HTTP" and timeout "5", labelled in minutes, are read-only and cannot be
        // edited.
        return Lists.newArrayList(

                BankLoginConfigUtil.getBankLoginConfig("front_proxy_ip", ResManager.loadKDString("金蝶代理服务器IP地址", "DlbDcMetaDataImpl_10", "ebg-receipt-banks-dlb-dc", new Object[0]),
                        ResManager.loadKDString("若使用工资代发需要搭建", "DlbDcMetaDataImpl_11", "ebg-receipt-banks-dlb-dc", new Object[0]), "").set2Nullable(),

                BankLoginConfigUtil.getBankLoginConfig("frontProxy_Port", ResManager.loadKDString("金蝶代理服务器端口号", "DlbDcMetaDataImpl_12", "ebg-receipt-banks-dlb-dc", new Object[0]),
                        ResManager.loadKDString("批量付款和交易明细业务所需", "DlbDcMetaDataImpl_13", "ebg-receipt-banks-dlb-dc", new Object[0]), "2359",
                        false, false).set2Integer().set2MaxValueNum(65535),

                BankLoginConfigUtil.getBankLoginConfig("frontProxyProtocol", ResManager.loadKDString("金蝶代理服务器通讯协议", "DlbDcMetaDataImpl_14", "ebg-receipt-banks-dlb-dc", new Object[0]),
                        "HTTP").set2ReadOnly(),

                BankLoginConfigUtil.getBankLoginConfig("timeout",
                        ResManager.loadKDString("金蝶代理服务器超时时间(min)", "DlbDcMetaDataImpl_15", "ebg-receipt-banks-dlb-dc", new Object[0]),
                        "5").set2ReadOnly()
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // This version adds no extra login fields.
        return Lists.newArrayList();
    }


    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // This version adds no receipt-specific base login fields.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // FileReceiptImpl comes from the shared business package, while the list-fetch and
        // download classes are this bank's own receipt services.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,//获取批量回单
                BankReceiptDownloadImpl.class
        );
    }


    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence-ID creators are declared.
        return Lists.newArrayList();
    }


    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No detail sequence-ID creators are declared.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance is returned on each call, but its property items are static fields, so
        // every instance shares the same item objects and current values.
        return new BankBusinessConfig();
    }
}
