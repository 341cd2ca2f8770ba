/*
 * Registers the CITIC_DC bank version: HTTP transport with GBK messages, the bank names, two login
 * fields (username and clientId), and three receipt services. BankReceiptDownloadImpl stores its
 * files under the same CITIC_DC version ID that is set here.
 */
package kd.ebg.receipt.banks.citicb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * 银行元数据入口
 */
public class CiticbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("http");
        setTimeOut(3);
        // 报文为 GBK
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中信银行", "CiticbDcMetaDataImpl_0", "ebg-receipt-banks-citicb-dc", new Object[0]));
        // 与 CITICBDCCommConfig、文件名解析器的银行版本一致
        setBankVersionID("CITIC_DC");
        setBankShortName("CITIC");
        setBankVersionName(ResManager.loadKDString("中信银行直联版", "CiticbDcMetaDataImpl_1", "ebg-receipt-banks-citicb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("中信银行直联版", "CiticbDcMetaDataImpl_1", "ebg-receipt-banks-citicb-dc", new Object[0]));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("中信银行", "CiticbDcMetaDataImpl_0", "ebg-receipt-banks-citicb-dc", new Object[0])));
    }

    /**
     * CITICBDCCommConfig 读取的登录配置：username 随每个请求上送
     */
    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Both fields default to an empty string and share the same "provided by the bank" hint
        // text.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("username",
                        ResManager.loadKDString("用户名", "CiticbDcMetaDataImpl_2", "ebg-receipt-banks-citicb-dc", new Object[0]),
                        ResManager.loadKDString("银行提供", "CiticbDcMetaDataImpl_3", "ebg-receipt-banks-citicb-dc", new Object[0]), ""),
                BankLoginConfigUtil.getBankLoginConfig("clientId",
                        ResManager.loadKDString("客户号", "CiticbDcMetaDataImpl_4", "ebg-receipt-banks-citicb-dc", new Object[0]),
                        ResManager.loadKDString("银行提供", "CiticbDcMetaDataImpl_3", "ebg-receipt-banks-citicb-dc", new Object[0]), ""));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Listed in the order of the flow: query of stored files, then fetching the list (which
        // saves each detail's file name and link), then the download that requests each missing
        // file.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class
        );
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }
}
