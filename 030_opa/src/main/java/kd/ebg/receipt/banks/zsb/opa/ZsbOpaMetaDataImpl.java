/*
 * Declares the bank's receipt connector to the framework: its name, version code and search
 * aliases, the settings users fill in, and the services that run under it. getBankFrontConfig
 * lists the service address, file-transfer address, protocol, charset and timeout.
 * getBankLoginExtraConfig adds the read-wait interval and the merchant credentials.
 * getBankLoginConfig takes the template's login settings and replaces its certificate-type entries
 * with the three certificate settings built in getBankPGPConfig. The public static strings are the
 * keys under which these settings are stored and looked up, and DetailImpl reads waiting4Data by
 * its key.
 */
package kd.ebg.receipt.banks.zsb.opa;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zsb.opa.service.detail.DetailImpl;
import kd.ebg.receipt.banks.zsb.opa.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.zsb.opa.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.MetaDataConfigType;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * Description: 浙商银行开放平台体系<br>
 */
public class ZsbOpaMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the file upload and download address setting. Like the other static keys here, other
     * code looks values up by this exact string, so changing the value breaks those lookups.
     */
    public static String fileurl = "fileurl";

    /**
     * Key of the merchant ID setting in the extra login config.
     */
    public static String openid = "openid";

    public static String appid = "appid";

    /**
     * Key of the application key setting. Unlike openid and appid, it is built with the longer
     * getBankLoginConfig overload, which takes an empty default and three flags.
     */
    public static String appkey = "appkey";

    /**
     * Does nothing; this bank's metadata is set in metaDataInit and in the config getters.
     */
    @Override
    public void baseConfigInit() {
    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // Builds a new list on each call, with five front settings in display order. The first two
        // carry default addresses, and timeout defaults to "3" minutes, which set2Integer marks as
        // an integer setting.
        List<BankLoginConfig> bankLoginConfigs = Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("ip",
                        ResManager.loadKDString("服务请求地址", "ZsbOpaMetaDataImpl_0",
                                "ebg-receipt-banks-zsb-opa",
                                new Object[0]),
                        ResManager.loadKDString("服务请求地址", "ZsbOpaMetaDataImpl_0",
                                "ebg-receipt-banks-zsb-opa",
                                new Object[0]), "https://openapi.czbank.com/api/", false, false)
                ,

                BankLoginConfigUtil.getBankLoginConfig(fileurl,
                        ResManager.loadKDString("文件上传下载地址", "ZsbOpaMetaDataImpl_1",
                                "ebg-receipt-banks-zsb-opa",
                                new Object[0]), "https://openapi.czbank.com/fgtw/", false, false)
                ,
                BankLoginConfigUtil.getBankLoginConfig("tcp",
                        ResManager.loadKDString("通讯协议",
                                "ZsbOpaMetaDataImpl_2",
                                "ebg-receipt-banks-zsb-opa",
                                new Object[0]), "TCP", true, false)
                ,

                BankLoginConfigUtil.getBankLoginConfig("charset",
                        ResManager.loadKDString("字符集",
                                "ZsbOpaMetaDataImpl_3",
                                "ebg-receipt-banks-zsb-opa",
                                new Object[0]), "GBK", true, false)
                ,
                BankLoginConfigUtil.getBankLoginConfig("timeout",
                        ResManager.loadKDString("超时设置(分钟)",
                                "ZsbOpaMetaDataImpl_4",
                                "ebg-receipt-banks-zsb-opa",
                                new Object[0]), "3", false, false).set2Integer()
        );
        return bankLoginConfigs;
    }

    /**
     * Key of the wait in milliseconds. DetailImpl sleeps this long before downloading the detail
     * file, and falls back to 500 when the value is missing or not a number.
     */
    public static String waiting4Data = "waiting4Data";

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Returns a new list on each call: waiting4Data with default "500", then openid and appid
        // from the short overload, then appkey with an empty default.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(waiting4Data,
                        ResManager.loadKDString("流读取过程中等待间隔(单位:毫秒)",
                                "ZsbOpaMetaDataImpl_5",
                                "ebg-receipt-banks-zsb-opa",
                                new Object[0]),
                        ResManager.loadKDString("流读取过程中等待间隔(单位:毫秒)",
                                "ZsbOpaMetaDataImpl_5",
                                "ebg-receipt-banks-zsb-opa",
                                new Object[0]),
                        "500", false, true),
                // the merchant keys SdkInit reads
                BankLoginConfigUtil.getBankLoginConfig(openid, ResManager.loadKDString("商户号ID", "ZsbOpaMetaDataImpl_15",
                        "ebg-receipt-banks-zsb-opa", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig(appid, ResManager.loadKDString("商户appid(应用id)", "ZsbOpaMetaDataImpl_16",
                        "ebg-receipt-banks-zsb-opa", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig(appkey, ResManager.loadKDString("商户appkey(应用密钥)", "ZsbOpaMetaDataImpl_17",
                        "ebg-receipt-banks-zsb-opa", new Object[0]), "", false, false, true)
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // Starts from the template's login settings, so every entry that is not of the certificate
        // type stays unchanged.
        List<BankLoginConfig> config = super.getBankLoginConfig();
        // Drops every entry whose type is the PGP config type, so the template's own certificate
        // settings do not show up next to the ones added below.
        config = config.stream().filter(l -> !MetaDataConfigType.PGP_CONFIG.getName().equals(l.getType()))
                .collect(Collectors.toList());
        // Tags the three settings from getBankPGPConfig with the PGP type, matching the entries
        // just removed. They are appended after the kept entries, so they come last in the result.
        List<BankLoginConfig> configs = this.getBankPGPConfig().stream().map(b -> {
            b.setType(MetaDataConfigType.PGP_CONFIG.getName());
            return b;
        }).collect(Collectors.toList());
        config.addAll(configs);
        return config;
    }

    /**
     * Key of the uploaded private-key certificate file, which its description gives as a .sm2
     * file.
     */
    public static String cfcafile = "cfcafile";

    /**
     * Key of the uploaded public-key certificate file, which its description gives as a .cer file.
     */
    public static String cerfile = "cerfile";

    /**
     * Key of the private-key certificate password, entered through a password-type field.
     */
    public static String cfcaAcnum = "cfcaAcnum";

    /**
     * Returns three settings in a fixed order: private-key file, its password, then public-key
     * file. Each has an empty default. The file entries use the "upload" input type and the
     * password uses the "password" type. Each one also gets a description for the user.
     */
    private List<BankLoginConfig> getBankPGPConfig() {
        BankLoginConfig cfcaFile = BankLoginConfigUtil.getBankLoginConfig(cfcafile,
                ResManager.loadKDString("商户私钥证书文件",
                        "ZsbOpaMetaDataImpl_6",
                        "ebg-receipt-banks-zsb-opa",
                        new Object[0]), "", false, false, "upload");
        cfcaFile.setDesc(ResManager.loadKDString("商户私钥证书文件，文件为.sm2格式",
                "ZsbOpaMetaDataImpl_7",
                "ebg-receipt-banks-zsb-opa", new Object[0]));
        BankLoginConfig cfcapwd = BankLoginConfigUtil.getBankLoginConfig(cfcaAcnum,
                ResManager.loadKDString("商户私钥证书密码",
                        "ZsbOpaMetaDataImpl_8",
                        "ebg-receipt-banks-zsb-opa",
                        new Object[0]), "", false, false, "password");
        cfcapwd.setDesc(ResManager.loadKDString("商户私钥证书密码",
                "ZsbOpaMetaDataImpl_8",
                "ebg-receipt-banks-zsb-opa", new Object[0]));
        BankLoginConfig cerFile = BankLoginConfigUtil.getBankLoginConfig(cerfile,
                ResManager.loadKDString("商户公钥证书文件",
                        "ZsbOpaMetaDataImpl_9",
                        "ebg-receipt-banks-zsb-opa",
                        new Object[0]), "", false, false, "upload");
        cerFile.setDesc(ResManager.loadKDString("商户公钥证书文件，文件为.cer格式",
                "ZsbOpaMetaDataImpl_10",
                "ebg-receipt-banks-zsb-opa", new Object[0]));

        return Lists.newArrayList(cfcaFile, cfcapwd, cerFile);
    }

    @Override
    public void metaDataInit() {
        // Sets the display name, version ID, short name, version name, description and the aliases
        // used to find this bank. The version ID "ZSB_OPA" is also the key DetailImpl passes to
        // FileStorageUtil for its storage folder.
        this.setBankName(ResManager.loadKDString("浙商银行",
                "ZsbOpaMetaDataImpl_11",
                "ebg-receipt-banks-zsb-opa",
                new Object[0]));
        this.setBankVersionID("ZSB_OPA");
        this.setBankShortName("ZSB");
        this.setBankVersionName(ResManager.loadKDString("浙商银行开放平台版", "ZsbOpaMetaDataImpl_12",
                "ebg-receipt-banks-zsb-opa",
                new Object[0]));
        this.setDescription(ResManager.loadKDString("浙商银行开放平台版", "ZsbOpaMetaDataImpl_12",
                "ebg-receipt-banks-zsb-opa",
                new Object[0]));
        // Three aliases: the full name, a longer form and a short form.
        this.setKeyNames(Lists.newArrayList(ResManager.loadKDString("浙商银行", "ZsbOpaMetaDataImpl_11",
                "ebg-receipt-banks-zsb-opa", new Object[0]),
                ResManager.loadKDString("浙江商业银行", "ZsbOpaMetaDataImpl_13",
                        "ebg-receipt-banks-zsb-opa", new Object[0])
                ,
                ResManager.loadKDString("浙商", "ZsbOpaMetaDataImpl_14",
                        "ebg-receipt-banks-zsb-opa", new Object[0])));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Receipt list fetch, receipt download and the transaction-detail query are registered as business services here.
        return Lists.newArrayList(BankReceiptFetchListImpl.class, BankReceiptDownloadImpl.class, DetailImpl.class);
    }

    /**
     * Returns false for this bank on every call.
     */
    @Override
    public boolean showAchieveWay() {
        return false;
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns a new BankBusinessConfig on every call; the settings it holds are defined in
        // that class.
        return new BankBusinessConfig();
    }
}
