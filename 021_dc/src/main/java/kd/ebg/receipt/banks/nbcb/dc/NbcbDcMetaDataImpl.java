/*
 * Describes the NBCB_DC bank version to the receipt framework: its localized names and version ID,
 * the login parameters a user fills in, the service classes that do the receipt work, and the
 * connection defaults. metaDataInit and baseConfigInit fill inherited state through setters, while
 * the getters build new lists on every call. The customerId key declared here is the one
 * NBCBEBankDataHelper reads back from the request context when it builds each request header.
 */
package kd.ebg.receipt.banks.nbcb.dc;

import static kd.ebg.receipt.banks.nbcb.dc.constants.NBCB_DC_Constants.NBCB_DC;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.nbcb.dc.services.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.nbcb.dc.services.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

public class NbcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Parameter keys for the extra login fields; userPD holds the string "userPWD", so saved
     * configuration is looked up by that text, not by the field name.
     */
    public static final String customerId = "customerId";
    public static final String userID = "userID";
    public static final String userPD = "userPWD";

    /**
     * Display texts come from ResManager by resource key, with the Chinese text as fallback; the
     * version name and description share key NbcbDcMetaDataImpl_1, and the bank name (key _0)
     * doubles as the single search keyword.
     */
    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("宁波银行", "NbcbDcMetaDataImpl_0",
                "ebg-receipt-banks-nbcb-dc", new Object[0]));
        setBankVersionID(NBCB_DC);
        setBankShortName("NBCB");
        setBankVersionName(ResManager.loadKDString("宁波银行直联版", "NbcbDcMetaDataImpl_1",
                "ebg-receipt-banks-nbcb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("宁波银行直联版", "NbcbDcMetaDataImpl_1",
                "ebg-receipt-banks-nbcb-dc", new Object[0]));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("宁波银行", "NbcbDcMetaDataImpl_0",
                "ebg-receipt-banks-nbcb-dc", new Object[0])));
    }

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // Receipt file download address prefix, prefilled with the bank's site root and limited to
        // 200 by the two lines below.
        BankLoginConfig urlPre = BankLoginConfigUtil.getMlBankLoginConfig("urlPre",
                new MultiLangEnumBridge("回单文件下载地址前缀", "NbcbDcMetaDataImpl_2", "ebg-receipt-banks-nbcb-dc"),
                new MultiLangEnumBridge("银行提供", "NbcbDcMetaDataImpl_3",
                        "ebg-receipt-banks-nbcb-dc"),
                "https://mybank.nbcb.com.cn/",
                false, false);
        urlPre.setMaxLength(200);
        urlPre.setMaxValueNum(200);
        // isNeedLogin offers "true"/"false", labelled yes/no, and defaults to "false";
        // checkPutParam chooses which srv193 field is sent as JYXH in the srv194 receipt-order
        // query, either JYXH or serialNo, defaulting to JYXH.
        return Lists.newArrayList(urlPre,
                BankLoginConfigUtil.getMlBankLoginConfig("isNeedLogin",
                       new MultiLangEnumBridge("是否需要登录", "NbcbDcMetaDataImpl_9", "ebg-receipt-banks-nbcb-dc"),
                        new MultiLangEnumBridge("默认不需要登录", "NbcbDcMetaDataImpl_10", "ebg-receipt-banks-nbcb-dc"),
                        Lists.newArrayList("true", "false"),
                        Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                        "false",
                        false, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("checkPutParam",
                        new MultiLangEnumBridge("srv194接口JYXH字段上送选择", "NbcbDcMetaDataImpl_11", "ebg-receipt-banks-nbcb-dc"),
                        new MultiLangEnumBridge("srv194_queryReceiptOrder接口JYXH字段上送来源字段选择，默认选择srv193接口的JYXH字段", "NbcbDcMetaDataImpl_12", "ebg-receipt-banks-nbcb-dc"),
                        Lists.newArrayList("JYXH", "serialNo"),
                        Lists.newArrayList(new MultiLangEnumBridge("JYXH字段", "NbcbDcMetaDataImpl_13", "ebg-receipt-banks-nbcb-dc"),
                                new MultiLangEnumBridge("serialNo字段", "NbcbDcMetaDataImpl_14", "ebg-receipt-banks-nbcb-dc")),
                        "JYXH",
                        false, false, false));
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Five extra login fields: customer number, user ID and password (masked via set2password)
        // each default to an empty string; signPort has no default, and signProtocol is fixed to
        // "tcp" and made read-only.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(customerId, ResManager.loadKDString("网银客户号", "NbcbDcMetaDataImpl_4", "ebg-receipt-banks-nbcb-dc", new Object[0]), ResManager.loadKDString("银行提供", "NbcbDcMetaDataImpl_3", "ebg-receipt-banks-nbcb-dc", new Object[0]), ""),
                BankLoginConfigUtil.getBankLoginConfig(userID, ResManager.loadKDString("用户登录ID", "NbcbDcMetaDataImpl_5", "ebg-receipt-banks-nbcb-dc", new Object[0]), ResManager.loadKDString("银行提供", "NbcbDcMetaDataImpl_3", "ebg-receipt-banks-nbcb-dc", new Object[0]), ""),
                BankLoginConfigUtil.getBankLoginConfig(userPD, ResManager.loadKDString("用户银企直连密码", "NbcbDcMetaDataImpl_6", "ebg-receipt-banks-nbcb-dc", new Object[0]), ResManager.loadKDString("银行提供", "NbcbDcMetaDataImpl_3", "ebg-receipt-banks-nbcb-dc", new Object[0]), "").set2password(),
                BankLoginConfigUtil.getBankLoginConfig("signPort", ResManager.loadKDString("签名端口号", "NbcbDcMetaDataImpl_7", "ebg-receipt-banks-nbcb-dc", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig("signProtocol", ResManager.loadKDString("签名通讯协议", "NbcbDcMetaDataImpl_8", "ebg-receipt-banks-nbcb-dc", new Object[0]), "tcp").set2ReadOnly()
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Service implementations registered for this version: the shared file receipt query plus
        // this bank's download and list-fetch classes.
        return Lists.newArrayList(FileReceiptImpl.class,
                BankReceiptDownloadImpl.class,
                BankReceiptFetchListImpl.class
        );
    }

    /**
     * No batch or detail sequence ID creators are registered; both getters return empty lists.
     */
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
        // Each call builds a new BankBusinessConfig, which holds no state.
        return new BankBusinessConfig();
    }

    @Override
    public void baseConfigInit() {
        // Connection defaults: plain http exchange, a timeout value of 3, and UTF-8, the same
        // charset as NBCB_DC_Constants.ENCODING.
        setExchangeProtocol("http");
        //默认超时时间
        setTimeOut(3);
        //默认字符集
        setCharSet("UTF-8");
    }
}
