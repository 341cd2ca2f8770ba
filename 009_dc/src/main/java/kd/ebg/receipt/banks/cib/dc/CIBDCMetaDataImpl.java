/*
 * Registers the CIB_DC bank version with the receipt framework by filling in its base transport
 * settings, display names, login fields, receipt-download parameters, service classes and
 * sequence-ID creators. The framework calls these overridden hooks. The string constants are the
 * parameter keys under which entered values are stored. CIB_DC_Packer reads CID, OpNo and pwd back
 * through RequestContextUtils to build the login header. BankBusinessConfig reuses
 * BANK_VERSION_ID, so both classes resolve to the same version.
 */
package kd.ebg.receipt.banks.cib.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cib.dc.services.CIB_DC_BankDetailSeqIdCreator;
import kd.ebg.receipt.banks.cib.dc.services.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.ReceiptImpl;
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

public class CIBDCMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Used as the version ID, as the short name and by BankBusinessConfig, so changing it moves
     * all three at once.
     */
    public static final String BANK_VERSION_ID = "CIB_DC";
    
    /**
     * These three keys are read back by CIB_DC_Packer.buildHeadMessage, so renaming one leaves the
     * matching header element without its stored value.
     */
    public static final String CID = "CID";
    public static final String OPNO = "OpNo";
    public static final String CIPHER = "pwd";
    /**
     * Keys for the receipt base parameters built in getBankLoginReceiptBaseConfig.
     */
    public static final String receiptDownloadPort = "receiptDownloadPort";
    public static final String receiptDownloadIp = "receiptDownloadIp";
    public static final String fileReceivePath = "fileReceivePath";
    public static final String receiveType = "receiveType";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("http");
        //查询类交易默认超时时间
        setTimeOut(3);
        // GBK matches the encoding CIB_DC_Parser uses to read responses, so the two must change
        // together.
        setCharSet("GBK");

    }

    /**
     * Resource key CIBDCMetaDataImpl_0 feeds the bank name, the description and the first keyword,
     * so one translation updates all three.
     */
    @Override
    public void metaDataInit() {
        //银行名称
        setBankName(ResManager.loadKDString("兴业银行", "CIBDCMetaDataImpl_0",
                "ebg-receipt-banks-cib-dc", new Object[0]));
        //版本ID,唯一不可重复
        setBankVersionID(BANK_VERSION_ID);
        //银行版本简单类名
        setBankShortName(BANK_VERSION_ID);
        //银行版本名称
        setBankVersionName(ResManager.loadKDString("兴业银行直连版", "CIBDCMetaDataImpl_1",
                "ebg-receipt-banks-cib-dc", new Object[0]));
        //描述
        setDescription(ResManager.loadKDString("兴业银行", "CIBDCMetaDataImpl_0",
                "ebg-receipt-banks-cib-dc", new Object[0]));
        //关键字
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("兴业银行", "CIBDCMetaDataImpl_0",
                "ebg-receipt-banks-cib-dc", new Object[0]), ResManager.loadKDString("兴业", "CIBDCMetaDataImpl_2",
                "ebg-receipt-banks-cib-dc", new Object[0])));
    }

    /**
     * 银行的额外参数配置
     * @return
     */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Builds three login fields in this order: enterprise code, operator and password. Only
        // the password entry passes the extra string and boolean arguments.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(CID, ResManager.loadKDString("企业代码/企业网银客户号",
                        "CIBDCMetaDataImpl_3","ebg-receipt-banks-cib-dc", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig(OPNO, ResManager.loadKDString("操作员/经办人",
                        "CIBDCMetaDataImpl_4","ebg-receipt-banks-cib-dc", new Object[0])),
                BankLoginConfigUtil.getBankLoginConfig(CIPHER, ResManager.loadKDString("密码",
                        "CIBDCMetaDataImpl_5","ebg-receipt-banks-cib-dc", new Object[0]), "",false, false, true)
        );
    }

    /**
     * 是否显示网银直连/中间业务平台
     *
     * @return
     */
    @Override
    public boolean showAchieveWay(){
        // Returning false hides the choice between direct bank connection and the intermediate
        // business platform for this version.
        return false;
    }

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // Builds four receipt parameters: push server IP, push port, local receive folder and the
        // async-download switch. The switch offers "on" and "off" with "on" as the default, and
        // its description says it applies only when receipts are fetched as messages.
        return Lists.newArrayList(

                BankLoginConfigUtil.getMlBankLoginConfig(receiptDownloadIp, new MultiLangEnumBridge("推送文件服务器IP",
                        "CIBDCMetaDataImpl_6", "ebg-receipt-banks-cib-dc"), new MultiLangEnumBridge("推送文件服务器IP,使用网络代理模式需要设置，直连模式无需设置该值",
                        "CIBDCMetaDataImpl_7", "ebg-receipt-banks-cib-dc"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig(receiptDownloadPort,
                        new MultiLangEnumBridge("推送文件端口", "CIBDCMetaDataImpl_8",
                                "ebg-receipt-banks-cib-dc"), new MultiLangEnumBridge("前置机配置上的“推送文件端口”或“文件端口”，银行前置机配置上需勾选“开通消息服务”",
                                "CIBDCMetaDataImpl_9", "ebg-receipt-banks-cib-dc"), "", false, true
                ).set2IntegerPort(),
                BankLoginConfigUtil.getMlBankLoginConfig(fileReceivePath,
                        new MultiLangEnumBridge( "文件接收路径", "CIBDCMetaDataImpl_10",
                                "ebg-receipt-banks-cib-dc"),
                        new MultiLangEnumBridge("回单原始文件将会下载到这里，需事先手动创建好文件夹，否则无法下载，可以使用路径"
                                + "/mservice/bin/receipt/cib/租户号", "CIBDCMetaDataImpl_11", "ebg-receipt-banks-cib-dc"),
                        "", false, true
                ),

                BankLoginConfigUtil.getMlBankLoginConfig("isNSyncDownloadReceipt", new MultiLangEnumBridge(
                        "报文回单异步下载开关", "CIBDCMetaDataImpl_12", "ebg-receipt-banks-cib-dc"),
                        new MultiLangEnumBridge("xml报文格式回单开启异步下载时，直接从银企数据库查询回单，不可联机向银行请求下载回单，" +
                                "关闭异步下载时，每次查询电子回单都同步向银行联机查询，本参数仅当回单获取方式为报文时生效。", "CIBDCMetaDataImpl_13",
                                "ebg-receipt-banks-cib-dc"),
                        Lists.newArrayList("on", "off"), Lists.newArrayList(PropertiesOptions.ON_NAME, PropertiesOptions.OFF_NAME), "on", false, false, false))
        ;
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Service implementations the framework loads for this version. FileReceiptImpl comes from
        // the shared business package, while the other three are bank-specific.
        return Lists.newArrayList(ReceiptImpl.class, FileReceiptImpl.class
                , BankReceiptFetchListImpl.class, BankReceiptDownloadImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list registers no batch sequence-ID creator for this version.
        return Lists.newArrayList();
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Registers CIB_DC_BankDetailSeqIdCreator as the only detail sequence-ID source.
        return Lists.newArrayList(CIB_DC_BankDetailSeqIdCreator.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns a new BankBusinessConfig on each call rather than a shared instance.
        return new BankBusinessConfig();
    }

}
