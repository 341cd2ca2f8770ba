/*
 * Describes this bank version to the receipt framework: its communication defaults, its names and
 * version id, the service classes that do the work, and the configuration fields shown to users.
 * Requests go over http with GBK encoding. The registered services are the list fetcher, the
 * archive downloader and the shared file receipt service. No batch or detail sequence id creators
 * are supplied. Login extras add customer number, customer ID and operator number, and the receipt
 * base config adds the signing service IP and port.
 */
package kd.ebg.receipt.banks.cabc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cabc.dc.constants.CabcDcConstants;
import kd.ebg.receipt.banks.cabc.dc.service.receipt.CabcDcFetchListImpl;
import kd.ebg.receipt.banks.cabc.dc.service.receipt.CabcDcReceiptDownloadImpl;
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

public class CabcDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key names for the login extras; they equal the EBConfigMark names used in CabcDcCommConfig.
     */
    public static final String CST_NO = "cstNo";
    public static final String USER_NO = "userNo";
    public static final String USER_ID = "userId";


    /**
     * Sets the http protocol, a timeout value of 3 and the GBK charset from the constants.
     */
    @Override
    public void baseConfigInit() {
        // 直连平台需要指定的协议
        this.setExchangeProtocol("http");
        // 设置超时时间
        this.setTimeOut(3);
        // 设置通讯字符集
        this.setCharSet(CabcDcConstants.ENCODING);

    }

    /**
     * Bank name, description and the single key name all load the same localized resource key
     * CabcDcMetaDataImpl_0; the short name CABC is fixed text.
     */
    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("长安银行", "CabcDcMetaDataImpl_0", "ebg-receipt-banks-cabc-dc", new Object[0]));
        this.setBankVersionID(CabcDcConstants.VERSION_ID);
        this.setBankShortName("CABC");
        this.setBankVersionName(CabcDcConstants.VERSION_NAME);
        this.setDescription(ResManager.loadKDString("长安银行", "CabcDcMetaDataImpl_0", "ebg-receipt-banks-cabc-dc", new Object[0]));
        this.setKeyNames(Lists.newArrayList(ResManager.loadKDString("长安银行", "CabcDcMetaDataImpl_0", "ebg-receipt-banks-cabc-dc", new Object[0])));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // CabcDcFetchListImpl stores the download list for a task, and CabcDcReceiptDownloadImpl
        // later reads that list back by the same task id.
        return Lists.newArrayList(
                CabcDcFetchListImpl.class,
                CabcDcReceiptDownloadImpl.class,
                FileReceiptImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty lists mean this version registers no batch or detail sequence id creators.
        return Lists.newArrayList();
    }



    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns a new BankBusinessConfig on each call, which contributes only the base class's
        // additional items.
        return new BankBusinessConfig();
    }

    /**
     *
     * 银企联登录的附加信息
     *
     * @return
     */
    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Each entry has an empty default and two false flags passed through to
        // BankLoginConfigUtil; only the operator number gets an extra description via setDesc.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig(
                        CST_NO,
                        ResManager.loadKDString("客户号", "CabcDcMetaDataImpl_1", "ebg-receipt-banks-cabc-dc", new Object[0]),
                        "",
                        false,
                        false
                ),
                BankLoginConfigUtil.getBankLoginConfig(
                        USER_ID, ResManager.loadKDString("客户ID标识", "CabcDcMetaDataImpl_2", "ebg-receipt-banks-cabc-dc", new Object[0]),
                        "",
                        false,
                        false
                ),
                BankLoginConfigUtil.getBankLoginConfig(
                        USER_NO,
                        ResManager.loadKDString("企业操作员号", "CabcDcMetaDataImpl_3", "ebg-receipt-banks-cabc-dc", new Object[0]),
                        "",
                        false,
                        false
                ).setDesc(ResManager.loadKDString("网银中合法的企业操作员号", "CabcDcMetaDataImpl_4", "ebg-receipt-banks-cabc-dc", new Object[0]))
        );
    }

    /**
         *
         * 电子回单请求报文中非固定或必输字段的配置
         *
         * @return
         */
    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {

        // These keys equal the signing IP and port field names of CabcDcCommConfig; both use empty
        // defaults and two false flags.
        return Lists.newArrayList(

                BankLoginConfigUtil.getMlBankLoginConfig(
                        "receipFitchList_signIp",
                        new MultiLangEnumBridge("scp客户端IP", "CabcDcMetaDataImpl_5", "ebg-receipt-banks-cabc-dc"),
                        new MultiLangEnumBridge("生成秘钥的scp客户端签名服务的IP", "CabcDcMetaDataImpl_6", "ebg-receipt-banks-cabc-dc"),
                        "", false, false
                ),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "receipFitchList_signPort",
                        new MultiLangEnumBridge("scp客户端端口", "CabcDcMetaDataImpl_7", "ebg-receipt-banks-cabc-dc"),
                        new MultiLangEnumBridge("生成秘钥的scp客户端签名服务的端口", "CabcDcMetaDataImpl_8", "ebg-receipt-banks-cabc-dc"),
                        "", false, false
                )
        );
    }


}
