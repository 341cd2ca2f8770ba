/*
 * Describes the ZRC_DC bank version to the receipt framework. It sets the names and identifiers
 * from Constants, an HTTP exchange with UTF-8 text, and the login fields a user fills in:
 * enterprise code, password and receipt file folder. It registers three service classes that
 * handle a receipt task: the shared FileReceiptImpl plus this package's fetch-list and download
 * classes. No batch or detail sequence-id creators are registered. getPropertyConfig builds a new
 * ZrcDcBankBusinessConfig on every call.
 */
package kd.ebg.receipt.banks.zrc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zrc.dc.constants.Constants;
import kd.ebg.receipt.banks.zrc.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.zrc.dc.service.receipt.BankReceiptFetchListImpl;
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

public class ZrcDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the enterprise-code login field, which is the first entry built in
     * getBankLoginExtraConfig.
     */
    public static final String USERID = "userid";
    /**
     * Key of the password login field; its entry is built with the longer getBankLoginConfig
     * overload, taking an extra empty string and a trailing true.
     */
    public static final String cipher = "user_password";
    public static final String receiptFilePath = "receiptFilePath";//回单文件存放路径

    public void metaDataInit() {

        setBankName(Constants.BANK_NAME);
        setBankVersionID(Constants.BANK_VERSION_ID);
        setBankShortName(Constants.SHORT_NAME);
        setBankVersionName(Constants.BANK_VERSIOIN_NAME);
        setDescription(Constants.BANK_NAME);
        // One localized keyword, the bank's Chinese name, loaded from resource key
        // ZrcDcMetaDataImpl_0.
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("张家港农商行", "ZrcDcMetaDataImpl_0", "ebg-receipt-banks-zrc-dc", new Object[0])));
    }


    public void baseConfigInit() {
        setExchangeProtocol("http");//交换协议方式
        setTimeOut(3);//交换前置机超时时间
        setCharSet("UTF-8");//网银对接的字符集
    }

    /*
    银行连接信息配置项：企业代码、用户密码
         */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Both extra login fields start with an empty default value and pass false for the two
        // shared boolean flags.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(USERID, ResManager.loadKDString("企业代码", "ZrcDcMetaDataImpl_1", "ebg-receipt-banks-zrc-dc", new Object[0]), "", false, false),
                BankLoginConfigUtil.getBankLoginConfig(cipher, ResManager.loadKDString("用户密码", "ZrcDcMetaDataImpl_2", "ebg-receipt-banks-zrc-dc", new Object[0]), "", "", false, false, true)
        );
    }

    /**
     * 关联银行连接，进行回单文件下载的配置：回单文件存放目录
     */
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {

        // A single multilingual item whose label and description come from MultiLangEnumBridge
        // resources rather than plain strings.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(receiptFilePath,
                        new MultiLangEnumBridge("回单文件存放目录","ZrcDcMetaDataImpl_3","ebg-receipt-banks-zrc-dc"),
                        new MultiLangEnumBridge("回单文件存放路径,银行提供","ZrcDcMetaDataImpl_4","ebg-receipt-banks-zrc-dc"),
                        "",false, false)
        );
    }

    public List<Class<? extends IBankService>> getBizImplClasses() {
        // FileReceiptImpl comes from the shared business module, while the other two are this
        // package's list and download handlers.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class
        );
    }

    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {

        // No batch sequence-id creators exist for this version, so a new empty list is returned.
        return Lists.newArrayList();
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance is built on every call; it holds no state of its own.
        return new ZrcDcBankBusinessConfig();
    }

}
