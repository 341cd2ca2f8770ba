/*
 * Describes the CMB direct-connect receipt bank to the framework: transport settings, localized
 * bank names, the login and receipt configuration items a user fills in, and the service classes
 * that do the receipt work. The String key constants are reused by CMBDCCommConfig as its
 * EBConfigMark names, so a key here and its matching name there must stay identical.
 * getPropertyConfig hands out a BankBusinessConfig. That class and metaDataInit both register
 * under CmbDcConstants.VERSION_ID, which ties the pieces to one bank version.
 */
package kd.ebg.receipt.banks.cmb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cmb.dc.constants.CmbDcConstants;
import kd.ebg.receipt.banks.cmb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.cmb.dc.service.receipt.BankReceiptFetchListImpl;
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

public class CmbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys for the business-mode numbers in getBankLoginExtraConfig; each is paired with a label
     * naming a CMB transaction code and a preset string of 00001 or 00002.
     */
    public static final String BUSMOD4Allocation = "BUSMOD4Allocation";

    public static final String BUSMOD4Agent = "BUSMOD4Agent";

    public static final String BUSMOD4Salary = "BUSMOD4Salary";

    public static final String BUSMOD4INCOME = "BUSMOD4INCOME";

    public static final String BUSMOD4AgentPay = "BUSMOD4AgentPay";

    /**
     * LGNNAM holds the enterprise direct-connect user name; TESTDATE holds a bank test date
     * written as yyyyMMdd, according to its description text.
     */
    public static final String LGNNAM = "LGNNAM";
    public static final String TESTDATE = "TESTDATE";

    /**
     * Receipt base configuration keys. receiptTypeList takes receipt codes separated by ';', and
     * its description says that an empty value queries all receipt types.
     */
    public static final String receiptBankClientUserName = "receiptBankClientUserName";

    public static final String receiptTypeList = "receiptTypeList";
    /**
     * Key for the receipt file format option, which offers jpg or pdf with jpg preselected.
     */
    public static final String CMB_RECEIPT_FORMAT = "cmb_receipt_format";

    /**
     * Transport defaults: HTTP exchange and the GBK character set.
     */
    @Override
    public void baseConfigInit() {
        setExchangeProtocol("http");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("招商银行", "CmbMetaDataImpl_0", "ebg-receipt-banks-cmb-dc", new Object[0]));
        setBankVersionID(CmbDcConstants.VERSION_ID);
        setBankShortName("CMB");
        setBankVersionName(ResManager.loadKDString("招商银行直联版", "CmbMetaDataImpl_1", "ebg-receipt-banks-cmb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("招商银行", "CmbMetaDataImpl_0", "ebg-receipt-banks-cmb-dc", new Object[0]));
        // The full bank name and its short form are both registered as key names.
        setKeyNames(Lists.newArrayList(new String[]{ResManager.loadKDString("招商银行", "CmbMetaDataImpl_0", "ebg-receipt-banks-cmb-dc", new Object[0]), ResManager.loadKDString("招行", "CmbMetaDataImpl_2", "ebg-receipt-banks-cmb-dc", new Object[0])}));
    }

    /**
     * Seven extra login items. N02020, N03010 and the agent payment mode preset 00001, while
     * N03020 and N03030 preset 00002. TESTDATE uses an overload that takes an extra description
     * argument, and LGNNAM differs from the others in its last flag.
     */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList(new BankLoginConfig[]{BankLoginConfigUtil.getBankLoginConfig(LGNNAM, ResManager.loadKDString("'招商银行企业银行直连系统'的'用户名'", "CmbMetaDataImpl_3", "ebg-receipt-banks-cmb-dc", new Object[0]), "", false, false), BankLoginConfigUtil.getBankLoginConfig(BUSMOD4Allocation, ResManager.loadKDString("资金划拨（N02020）业务模式编号", "CmbMetaDataImpl_4", "ebg-receipt-banks-cmb-dc", new Object[0]), "00001", false, true), BankLoginConfigUtil.getBankLoginConfig(BUSMOD4Salary, ResManager.loadKDString("代发工资（N03010）业务模式编号", "CmbMetaDataImpl_5", "ebg-receipt-banks-cmb-dc", new Object[0]), "00001", false, true), BankLoginConfigUtil.getBankLoginConfig(BUSMOD4Agent, ResManager.loadKDString("代发其他（N03020）业务模式编号", "CmbMetaDataImpl_6", "ebg-receipt-banks-cmb-dc", new Object[0]), "00002", false, true), BankLoginConfigUtil.getBankLoginConfig(BUSMOD4INCOME, ResManager.loadKDString("批扣业务（N03030）业务模式编号", "CmbMetaDataImpl_7", "ebg-receipt-banks-cmb-dc", new Object[0]), "00002", false, true), BankLoginConfigUtil.getBankLoginConfig(BUSMOD4AgentPay, ResManager.loadKDString("代理支付(清算)'业务模式编号'", "CmbMetaDataImpl_8", "ebg-receipt-banks-cmb-dc", new Object[0]), "00001", false, true), BankLoginConfigUtil.getBankLoginConfig(TESTDATE, ResManager.loadKDString("银行系统测试时间", "CmbMetaDataImpl_9", "ebg-receipt-banks-cmb-dc",new Object[0]), ResManager.loadKDString( "用于同步付款的时候发送的时间,格式为yyyyMMdd", "CmbMetaDataImpl_10", "ebg-receipt-banks-cmb-dc", new Object[0]), "", false, true)});
    }

    /**
     * Three receipt base items. Only the format item is built with option lists: the values jpg
     * and pdf pair by position with the JPG_NAME and PDF_NAME labels, so a new format needs an
     * entry in both lists at the same index.
     */
    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        return Lists.newArrayList(new BankLoginConfig[]{
                BankLoginConfigUtil.getMlBankLoginConfig(receiptBankClientUserName, new MultiLangEnumBridge("前置机登录用户名", "CmbMetaDataImpl_11", "ebg-receipt-banks-cmb-dc"), new MultiLangEnumBridge("前置机登录用户名", "CmbMetaDataImpl_11", "ebg-receipt-banks-cmb-dc"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig(receiptTypeList, new MultiLangEnumBridge("电子回单打印标志", "CmbMetaDataImpl_12", "ebg-receipt-banks-cmb-dc"), new MultiLangEnumBridge("电子回单代码列表（以;分隔），例如:HD000148;HD000150; 如果为空则默认查询所有类型的回单","CmbMetaDataImpl_13", "ebg-receipt-banks-cmb-dc"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig(CMB_RECEIPT_FORMAT, new MultiLangEnumBridge("回单文件格式", "CmbMetaDataImpl_14", "ebg-receipt-banks-cmb-dc"), new MultiLangEnumBridge("推送的回单文件格式请先银行沟通，默认支持jpg格式的回单文件","CmbMetaDataImpl_15", "ebg-receipt-banks-cmb-dc"), Lists.newArrayList(new String[]{"jpg", "pdf"}), Lists.newArrayList(new MultiLangEnumBridge[]{CmbDcConstants.JPG_NAME, CmbDcConstants.PDF_NAME}), "jpg", false, false, false)});
    }

    /**
     * Registers the service implementations: FileReceiptImpl plus this bank's list-fetch and
     * download classes.
     */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(new Class[]{FileReceiptImpl.class, BankReceiptFetchListImpl.class, BankReceiptDownloadImpl.class});
    }

    /**
     * No batch sequence ID creators are supplied, so the list is empty.
     */
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * No detail sequence ID creators are supplied either.
     */
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * A new BankBusinessConfig is created on every call rather than cached.
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

}
