/*
 * Describes one bank connector to the receipt framework, which calls these hooks for its data. The
 * hooks supply transport defaults, localized names and search keywords, the extra login fields an
 * operator fills in, the push-file format option, and the service classes to run. The login field
 * keys are public constants, so other code can use the same strings. The stored values and labels
 * of the format option come from ICBC_OPA_Contants. No batch or detail sequence creators are
 * registered, so both of those lists are empty.
 */
package kd.ebg.receipt.banks.icbc.opa;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.icbc.opa.constants.ICBC_OPA_Contants;
import kd.ebg.receipt.banks.icbc.opa.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.icbc.opa.service.receipt.BankReceiptFetchListImpl;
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

public class IcbcOpaMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys of login fields built in getBankLoginExtraConfig.
     */
    public static final String USER_ID = "userID";
    public static final String AUTH_NO = "authNo";
    /**
     * These two constant names are lower camel case, and each name is also its own key string.
     */
    public static final String signDate4Test = "signDate4Test";
    public static final String simplifyRspCode4Cpic = "simplifyRspCode4Cpic";

    /**
     * Transport defaults are protocol http, a timeout of 3 and the GB18030 charset. The timeout
     * matches the default of the timeout login field.
     */
    @Override
    public void baseConfigInit() {
        setExchangeProtocol("http");
        setTimeOut(3);
        setCharSet("GB18030");
    }

    /**
     * Names go through ResManager so they resolve per language. The resource key
     * IcbcOpaMetaDataImpl_0 serves the bank name, the description and the third keyword, so one
     * translation changes all three.
     */
    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中国工商银行", "IcbcOpaMetaDataImpl_0", "ebg-receipt-banks-icbc-opa", new Object[0]));
        // This holds the same text as ICBC_OPA_Contants.BANK_VERSION, but as a separate literal,
        // so changing one does not change the other.
        setBankVersionID("ICBC_OPA");
        setBankShortName("ICBC");
        setBankVersionName(ResManager.loadKDString("中国工商银行开放平台版", "IcbcOpaMetaDataImpl_1", "ebg-receipt-banks-icbc-opa", new Object[0]));
        setDescription(ResManager.loadKDString("中国工商银行", "IcbcOpaMetaDataImpl_0", "ebg-receipt-banks-icbc-opa", new Object[0]));
        // Three alias words are registered as key names.
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("工商银行", "IcbcOpaMetaDataImpl_2", "ebg-receipt-banks-icbc-opa", new Object[0]),
                ResManager.loadKDString("工行", "IcbcOpaMetaDataImpl_3", "ebg-receipt-banks-icbc-opa", new Object[0]),
                ResManager.loadKDString("中国工商银行", "IcbcOpaMetaDataImpl_0", "ebg-receipt-banks-icbc-opa", new Object[0])));

    }

    /**
     * Builds the extra login fields in display order. Each entry gives a key, a localized label, a
     * default value and two flags. Only exchangeProtocol, exchangeUri, signProtocol, timeout and
     * charset have non-empty defaults. The first flag is true only for exchangeProtocol,
     * exchangeUri, signProtocol and charset. The second flag is true only for authNo, signPort,
     * signDate4Test and simplifyRspCode4Cpic.
     */
    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(USER_ID, ResManager.loadKDString("集团CIS号(客户注册时的归属编码)", "IcbcOpaMetaDataImpl_4", "ebg-receipt-banks-icbc-opa", new Object[0]), "", false, false),
                BankLoginConfigUtil.getBankLoginConfig(AUTH_NO, ResManager.loadKDString("证书ID(无证书客户可上送空)", "IcbcOpaMetaDataImpl_5", "ebg-receipt-banks-icbc-opa", new Object[0]), "", false, true),
                BankLoginConfigUtil.getBankLoginConfig("ip", ResManager.loadKDString("部署NCSafeClient的服务器的IP地址", "IcbcOpaMetaDataImpl_6", "ebg-receipt-banks-icbc-opa", new Object[0]), "", false, false),
                BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("安全HTTP服务端口号,通常是448", "IcbcOpaMetaDataImpl_7", "ebg-receipt-banks-icbc-opa", new Object[0]), "", false, false),
                BankLoginConfigUtil.getBankLoginConfig("signPort", ResManager.loadKDString("签名服务端口号,通常是449", "IcbcOpaMetaDataImpl_8", "ebg-receipt-banks-icbc-opa", new Object[0]), "", false, true),
                BankLoginConfigUtil.getBankLoginConfig(signDate4Test, ResManager.loadKDString("工行测试环境付款签名时间,格式:yyyyMMdd", "IcbcOpaMetaDataImpl_9", "ebg-receipt-banks-icbc-opa", new Object[0]), "", false, true),
                BankLoginConfigUtil.getBankLoginConfig(simplifyRspCode4Cpic, ResManager.loadKDString("是否简化银行响应码(示例客户)(true/false)", "IcbcOpaMetaDataImpl_10", "ebg-receipt-banks-icbc-opa", new Object[0]), "", false, true),
                BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol", ResManager.loadKDString("通讯协议", "IcbcOpaMetaDataImpl_11", "ebg-receipt-banks-icbc-opa", new Object[0]), "http", true, false),
                BankLoginConfigUtil.getBankLoginConfig("exchangeUri", ResManager.loadKDString("访问的url", "IcbcOpaMetaDataImpl_12", "ebg-receipt-banks-icbc-opa", new Object[0]), "/servlet/ICBCCMPAPIReqServlet", true, false),
                BankLoginConfigUtil.getBankLoginConfig("signProtocol", ResManager.loadKDString("签名协议", "IcbcOpaMetaDataImpl_13", "ebg-receipt-banks-icbc-opa", new Object[0]), "http", true, false),
                BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("超时设置", "IcbcOpaMetaDataImpl_14", "ebg-receipt-banks-icbc-opa", new Object[0]), "3", false, false),
                BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集", "IcbcOpaMetaDataImpl_15", "ebg-receipt-banks-icbc-opa", new Object[0]), "GBK", true, false)
        );
    }

    /**
     * Offers a single selectable field, pushFileType, whose value picks one of four receipt
     * archive naming schemes. The four explanatory texts describe each scheme's archive and
     * document file names.
     */
    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        List<MultiLangEnumBridge> multiLangEnumBridgeArrayList = Lists.newArrayList(
                new MultiLangEnumBridge("1、总行旧版：压缩包文件名格式为040690000600123_20200604_1_00000.zip，PDF文件名为3602004409001385770_20201112_20317000085.PDF。需自己搭建sftp服务； ", "IcbcOpaMetaDataImpl_17", "ebg-receipt-banks-icbc-opa"),
                new MultiLangEnumBridge("2、总行新版：压缩包文件名格式为040690000600123_20200605_1_00001.zip，PDF文件名为3602004409001385770_20201112_20317000106_0000#0044#00307#72624768_00106.pdf。银行提供sftp服务；", "IcbcOpaMetaDataImpl_18", "ebg-receipt-banks-icbc-opa"),
                new MultiLangEnumBridge("3、北京分行：压缩包文件名格式为20200604.zip，PDF文件名为00051_0200000319223500262_001_19360000003_2019-12-26_F796EE72D006.pdf。需自己搭建sftp服务;", "IcbcOpaMetaDataImpl_19", "ebg-receipt-banks-icbc-opa"),
                new MultiLangEnumBridge("4、OFD：压缩包文件名格式为00004_20000000000000116_0200203009200070696_001_20211205_acc_1.zip，OFD文件名为0200203009200070696_001_21339000001_20211205_acc.ofd", "IcbcOpaMetaDataImpl_20", "ebg-receipt-banks-icbc-opa")
        );
        // The value list and the label list are given in the same order: old head office, Beijing
        // branch, new head office, OFD. This differs from the numbering in the explanatory texts,
        // where the new head office is item 2 and Beijing is item 3. The default value is
        // HEAD_OFFICE_NEW.
        BankLoginConfig bankLoginConfig = BankLoginConfigUtil.getMlBankLoginConfig(
                "pushFileType", new MultiLangEnumBridge("推送的文件格式", "IcbcOpaMetaDataImpl_16", "ebg-receipt-banks-icbc-opa"), multiLangEnumBridgeArrayList,
                Lists.newArrayList(ICBC_OPA_Contants.HEAD_OFFICE_OLD, ICBC_OPA_Contants.BEIJING_BRANCH, ICBC_OPA_Contants.HEAD_OFFICE_NEW, ICBC_OPA_Contants.ICBC_CMP_OFD),
                Lists.newArrayList(ICBC_OPA_Contants.HEAD_OFFICE_OLD_DESC, ICBC_OPA_Contants.BEIJING_BRANCH_DESC, ICBC_OPA_Contants.HEAD_OFFICE_NEW_DESC, ICBC_OPA_Contants.ICBC_CMP_OFD_DESC),
                ICBC_OPA_Contants.HEAD_OFFICE_NEW, false, false, false
        );
        return Lists.newArrayList(bankLoginConfig);
    }

    /**
     * Registers three service classes: two from this connector's receipt service package and
     * FileReceiptImpl from the business query package. A new list is built on each call.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        List l = Lists.newArrayList();
        l.add(BankReceiptFetchListImpl.class);
        l.add(BankReceiptDownloadImpl.class);
        l.add(FileReceiptImpl.class);
        return l;
    }

    /**
     * A new empty list on each call means this connector supplies no batch sequence ID creator.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Likewise empty, so no detail sequence ID creator is supplied.
     */
    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Returns a new BankBusinessConfig from this package on every call.
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }


}
