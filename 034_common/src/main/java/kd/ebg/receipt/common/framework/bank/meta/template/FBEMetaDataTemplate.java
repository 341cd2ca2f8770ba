/*
 * Base class for a bank's metadata: subclasses fill the inherited fields and override the hook
 * methods, and this class assembles them into the framework's form. getBankVersionMetaInfo copies
 * the version fields into a BankVersionMetaInfo and adds a concurrency count read from a system
 * property. getBankLoginConfig gathers entries from the front-machine, proxy, extra,
 * receipt-achieve-way, receipt and reconciliation hooks in that order, stamping each entry with
 * its MetaDataConfigType name. The achieve-way and reconciliation groups are included only when
 * showAchieveWay or isSupportReconciliation allow. The hook defaults return empty lists or fixed
 * field sets, and the class binds no service classes or property config.
 */
package kd.ebg.receipt.common.framework.bank.meta.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.util.StringUtils;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataInfo;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.bank.meta.MetaDataConfigType;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * 银行元数据模板
 * 汇总版本信息、登录配置信息（前置内容、回单获取方式、对账单等）以及绑定的服务实现类
 */
public abstract class FBEMetaDataTemplate extends BankMetaDataInfo implements BankMetaDataCollector {

    /**
     * 转换成实体
     *
     * @return
     */
    @Override
    public BankVersionMetaInfo getBankVersionMetaInfo() {
        // Runs the initialisation hook before any of the inherited fields below are read.
        this.metaDataInit();
        // The property key is the short name plus a suffix; for bankShortName "abc" the key is
        // "abc_concurrentCount".
        String dLockNum = bankShortName + "_concurrentCount";
        int concurrentCount = 0;
        // An unset or empty property leaves the count at 0. A value such as "3" gives 3, while a
        // non-numeric one such as "x" throws NumberFormatException, which the catch turns back
        // into 0.
        try {
            if (!StringUtils.isEmpty(System.getProperty(dLockNum))) {
                int temp = Integer.parseInt(System.getProperty(dLockNum));
                // 使用系统属性中配置的并发数
                if (temp != concurrentCount) {
                    concurrentCount = temp;
                }
            }
        } catch (Exception e) {
            concurrentCount = 0;
        }
        // The built info takes the count computed here, not a field, alongside the copied version
        // fields and reconciliation flags.
        return BankVersionMetaInfo.builder()
                .bankShortName(this.bankShortName)
                .bankName(this.bankName)
                .bankVersionID(this.bankVersionID)
                .bankVersionName(this.bankVersionName)
                .description(this.description)
                .keyNames(this.keyNames)
                .concurrentCount(concurrentCount)
                .isSupportReconciliation(this.isSupportReconciliation)
                .isReconciliationOfAccNo(this.isReconciliationOfAccNo)
                .build();
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // Runs the base-config initialisation hook before any entry list is requested.
        this.baseConfigInit();
        // Entries are appended group by group, so the returned order is front, proxy, extra,
        // achieve-way, receipt, reconciliation.
        List<BankLoginConfig> bankLoginConfig = new ArrayList<>(16);
        List<BankLoginConfig> configs = this.getBankFrontConfig();
        // The type is set on the hook's own entry objects, not on copies.
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.BASE_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);

        configs = this.getFrontProxyConfig();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.PROXY_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);

        configs = this.getBankLoginExtraConfig();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.EXTRA_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);

        // The whole achieve-way group is left out when showAchieveWay returns false; by default it
        // returns true.
        if (showAchieveWay()) {
            configs = this.getBankLoginReceiptAchieveWayConfig();
            for (BankLoginConfig config : configs) {
                config.setType(MetaDataConfigType.RECEIPT_ACHIEVEWAY_CONFIG.getName());
            }
            bankLoginConfig.addAll(configs);
        }

        configs = this.getBankLoginReceiptBaseConfig();
        // Tracks whether the subclass already declared is_support_today_receipt, so the default
        // entry below is not added a second time; each entry's getKey must be non-null for this
        // check.
        boolean isContainTodayReceiptConfig = false;
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
            if (Objects.equals(config.getKey().getBankConfigId(), "is_support_today_receipt")) {
                isContainTodayReceiptConfig = true;
            }
        }
        // Added only when the bank supports today's receipt and did not declare the entry itself;
        // it defaults to "false" and offers true/false with yes/no labels.
        if (this.isSupportTodayReceipt() && !isContainTodayReceiptConfig) {
            BankLoginConfig todayReceiptConfig = BankLoginConfigUtil.getMlBankLoginConfig("is_support_today_receipt",
                    new MultiLangEnumBridge("是否支持当日回单", "FBEMetaDataTemplate_0", "ebg-receipt-common"),
                    new MultiLangEnumBridge("1.如果支持，则会自动创建当日回单", "FBEMetaDataTemplate_1", "ebg-receipt-common"),
                    Lists.newArrayList("true", "false"),
                    Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                    "false",
                    false, false, false);
            todayReceiptConfig.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
            // Appends to the list returned by getBankLoginReceiptBaseConfig, so an override must
            // return a list that accepts add.
            configs.add(todayReceiptConfig);
        }
        bankLoginConfig.addAll(configs);

        // Gated by the inherited isSupportReconciliation field rather than by an overridable
        // method.
        if (this.isSupportReconciliation) {
            configs = this.getReconciliationConfig();
            for (BankLoginConfig config : configs) {
                config.setType(MetaDataConfigType.RECONCILIATION_CONFIG.getName());
            }
            bankLoginConfig.addAll(configs);
        }
        return bankLoginConfig;
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Returns null, so no service classes are bound unless a subclass overrides this.
        return null;
    }

    /**
     * Default front-machine fields are filled from the inherited host, port, protocol, timeout and
     * charset. The port must be an integer of at most 65535, protocol and charset are read-only,
     * and the timeout, in minutes, is turned into text with String.valueOf.
     */
    public List<BankLoginConfig> getBankFrontConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip",
                        new MultiLangEnumBridge("前置机IP地址", "FBEMetaDataTemplate_2", "ebg-receipt-common"),
                        this.host, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort",
                        new MultiLangEnumBridge("端口号", "FBEMetaDataTemplate_3", "ebg-receipt-common"),
                        this.port, false, false).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol",
                        new MultiLangEnumBridge("通讯协议", "FBEMetaDataTemplate_4", "ebg-receipt-common"), this.protocol)
                        .set2ReadOnly(),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout",
                        new MultiLangEnumBridge("超时设置(min)", "FBEMetaDataTemplate_5", "ebg-receipt-common"),
                        String.valueOf(this.timeout)).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset",
                        new MultiLangEnumBridge("字符集", "FBEMetaDataTemplate_6", "ebg-receipt-common"), this.charset)
                        .set2ReadOnly()
        );
    }

    /**
     * Empty by default, so no proxy entries are added unless a subclass overrides this.
     */
    public List<BankLoginConfig> getFrontProxyConfig() {
        return Lists.newArrayList();
    }

    /**
     * Two true/false switches: whether statements are needed, defaulting to "false", and whether
     * they are monthly, defaulting to "true".
     */
    public List<BankLoginConfig> getReconciliationConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("isSupportReconciliation",
                        new MultiLangEnumBridge("是否需要对账单", "FBEMetaDataTemplate_7", "ebg-receipt-common"),
                        new MultiLangEnumBridge("是否需要对账单，默认为否", "FBEMetaDataTemplate_8", "ebg-receipt-common"),
                        Lists.newArrayList("true", "false"),
                        Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                        "false",
                        false, false, false
                ),
                BankLoginConfigUtil.getMlBankLoginConfig("isMonthReconciliation",
                        new MultiLangEnumBridge("是否是月度对账单", "FBEMetaDataTemplate_9", "ebg-receipt-common"),
                        new MultiLangEnumBridge("是否是月度对账单，默认是", "FBEMetaDataTemplate_10", "ebg-receipt-common"),
                        Lists.newArrayList("true", "false"),
                        Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                        "true",
                        false, false, false
                )
        );
    }

    /**
     * Holds the settings for both retrieval modes. receipt_achieve_way chooses "bank_login", the
     * default that uses the front-machine agent, or "sftp". The SFTP host, port, path, user,
     * password and certificate path follow, then the agent IP, port and push directory, all
     * defaulting to empty. Ports are integers capped at 65535, and front_proxy_path is limited to
     * 200 characters.
     */
    public List<BankLoginConfig> getBankLoginReceiptAchieveWayConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("receipt_achieve_way",
                        new MultiLangEnumBridge("回单获取方式", "FBEMetaDataTemplate_11", "ebg-receipt-common"),
                        new MultiLangEnumBridge("1.通过前置机代理程序获取，前置机代理程序须部署在银行推送文件所在的服务器上；2.如果银行提供公网sftp服务，可以通过远程sftp获取", "FBEMetaDataTemplate_12", "ebg-receipt-common"),
                        Lists.newArrayList("bank_login", "sftp"),
                        Lists.newArrayList(PropertiesOptions.FRONT_PROXY_NAME, PropertiesOptions.REMOTE_SFTP_ACHIEVE_NAME),
                        "bank_login",
                        false, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("bank_ftp_ip",
                        new MultiLangEnumBridge("银行SFTP服务器IP地址", "FBEMetaDataTemplate_13", "ebg-receipt-common"),
                        new MultiLangEnumBridge("银行SFTP服务器IP地址。如测试连接失败，在回单程序服务器上安装winscp，再测试连接，具体参考文档", "FBEMetaDataTemplate_14", "ebg-receipt-common"),
                        "",
                        false, true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("bank_ftp_port",
                        new MultiLangEnumBridge("银行SFTP端口", "FBEMetaDataTemplate_15", "ebg-receipt-common"),
                        "",
                        false, true).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("ftp_path",
                        new MultiLangEnumBridge("银行SFTP文件保存子路径", "FBEMetaDataTemplate_16", "ebg-receipt-common"),
                        new MultiLangEnumBridge("一般银行使用SFTP传输文件时默认为空即可，如果填入则使用分隔符/，例如：/download", "FBEMetaDataTemplate_17", "ebg-receipt-common"),
                        "",
                        false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("ftp_user_name",
                        new MultiLangEnumBridge("登录SFTP服务器使用的用户名", "FBEMetaDataTemplate_18", "ebg-receipt-common"),
                        "",
                        false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("ftp_password",
                        new MultiLangEnumBridge("登录SFTP服务器使用的密码", "FBEMetaDataTemplate_19", "ebg-receipt-common"),
                        "",
                        false, true, true),
                BankLoginConfigUtil.getMlBankLoginConfig("ftp_cert_path",
                        new MultiLangEnumBridge("SFTP本机证书文件路径", "FBEMetaDataTemplate_20", "ebg-receipt-common"),
                        "",
                        false, true, "upload"),
                BankLoginConfigUtil.getMlBankLoginConfig("front_proxy_ip",
                        new MultiLangEnumBridge("前置机代理程序IP", "FBEMetaDataTemplate_21", "ebg-receipt-common"),
                        new MultiLangEnumBridge("前置机代理程序IP", "FBEMetaDataTemplate_21", "ebg-receipt-common"),
                        "",
                        false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("front_proxy_port",
                        new MultiLangEnumBridge("代理程序电子回单服务端口", "FBEMetaDataTemplate_22", "ebg-receipt-common"),
                        new MultiLangEnumBridge("金蝶代理程序中的电子回单文件服务端口，需要首先在前置机上安装金蝶代理程序", "FBEMetaDataTemplate_23", "ebg-receipt-common"),
                        "",
                        false, true
                ).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("front_proxy_path",
                        new MultiLangEnumBridge("文件保存路径", "FBEMetaDataTemplate_24", "ebg-receipt-common"),
                        new MultiLangEnumBridge("银行把回单文件推送到的目录", "FBEMetaDataTemplate_25", "ebg-receipt-common"),
                        "",
                        false, true
                ).setMaxLength(200)
        );
    }

    /**
     * Empty by default; a subclass overrides this to add bank-specific entries, which are then
     * typed EXTRA_CONFIG.
     */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList();
    }

    /**
     * Returns an empty mutable list by default, which also lets the today-receipt entry be
     * appended.
     */
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list means no batch sequence-ID creator is registered unless a subclass
        // overrides this.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list means no detail sequence-ID creator is registered unless a subclass
        // overrides this.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns null, so there is no dynamic property config unless a subclass supplies one.
        return null;
    }

    @Override
    public boolean showInJdy() {
        // Repeats the interface default of false, so showInJdy stays false for template-based
        // banks unless a subclass overrides it.
        return false;
    }
}
