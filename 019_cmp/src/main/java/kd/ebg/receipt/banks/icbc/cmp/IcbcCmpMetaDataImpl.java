/*
 * Describes the ICBC_CMP bank version to the framework. baseConfigInit sets the exchange protocol,
 * timeout and charset. metaDataInit sets the version id, the names and the key names of the bank.
 * getBankLoginExtraConfig declares the extra login parameters, and getBizImplClasses registers
 * SeniorDetailImpl as the only service class. showAchieveWay returns false.
 */
package kd.ebg.receipt.banks.icbc.cmp;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.icbc.cmp.constants.ICBC_CMP_Contants;
import kd.ebg.receipt.banks.icbc.cmp.service.detail.SeniorDetailImpl;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * 工商银行CMP（NC）版：只提供交易明细查询（QHISD），没有回单文件。
 */
public class IcbcCmpMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Login keys that ICBC_CMP_Packer reads from the bank parameters.
     */
    public static final String USER_ID = "userID";
    /**
     * These strings are the keys under which getBankLoginExtraConfig declares the parameters, so a
     * key changed here changes the parameter name in both places.
     */
    public static final String AUTH_NO = "authNo";
    public static final String signDate4Test = "signDate4Test";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("http");
        setTimeOut(3);
        // Messages to and from the bank are encoded in GBK.
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中国工商银行", "IcbcCmpMetaDataImpl_0", "ebg-receipt-banks-icbc-cmp", new Object[0]));
        setBankVersionID(ICBC_CMP_Contants.BANK_VERSION);
        setBankShortName("ICBC");
        setBankVersionName(ResManager.loadKDString("中国工商银行CMP版", "IcbcCmpMetaDataImpl_1", "ebg-receipt-banks-icbc-cmp", new Object[0]));
        // The description reuses the bank name's resource key, so both show the same text.
        setDescription(ResManager.loadKDString("中国工商银行", "IcbcCmpMetaDataImpl_0", "ebg-receipt-banks-icbc-cmp", new Object[0]));
        // The full and the short Chinese bank name are both registered as key names.
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("工商银行", "IcbcCmpMetaDataImpl_2", "ebg-receipt-banks-icbc-cmp", new Object[0]),
                ResManager.loadKDString("工行", "IcbcCmpMetaDataImpl_3", "ebg-receipt-banks-icbc-cmp", new Object[0])));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Declares four login parameters. Only exchangeUri carries a default, the servlet path.
        // The signDate4Test entry holds a date in yyyyMMdd, as its label states.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(USER_ID, ResManager.loadKDString("集团CIS号(客户注册时的归属编码)", "IcbcCmpMetaDataImpl_4", "ebg-receipt-banks-icbc-cmp", new Object[0]), "", false, false),
                BankLoginConfigUtil.getBankLoginConfig(AUTH_NO, ResManager.loadKDString("证书ID(无证书客户可上送空)", "IcbcCmpMetaDataImpl_5", "ebg-receipt-banks-icbc-cmp", new Object[0]), "", false, true),
                BankLoginConfigUtil.getBankLoginConfig(signDate4Test, ResManager.loadKDString("工行测试环境签名时间,格式:yyyyMMdd", "IcbcCmpMetaDataImpl_6", "ebg-receipt-banks-icbc-cmp", new Object[0]), "", false, true),
                BankLoginConfigUtil.getBankLoginConfig("exchangeUri", ResManager.loadKDString("访问的url", "IcbcCmpMetaDataImpl_7", "ebg-receipt-banks-icbc-cmp", new Object[0]), "/servlet/ICBCCMPAPIReqServlet", true, false)
        );
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only the detail query is registered; this version lists no receipt fetch or download
        // step.
        return Lists.newArrayList(SeniorDetailImpl.class);
    }
}
