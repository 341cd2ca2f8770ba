/*
 * Registers the ABC_DC receipt channel with the receipt framework. The template calls these hooks
 * to get the transport settings, the display names and match keywords, one push-mode login option,
 * and the service classes that list and download receipts. Every name goes through ResManager, so
 * it follows the user's language and falls back to the Chinese text. Sequence-ID creators and
 * extra login settings are returned empty, so this bank adds none of its own.
 */
package kd.ebg.receipt.banks.abc.dc;

import static kd.ebg.receipt.banks.abc.dc.constants.Constants.bankVersionId;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.abc.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.abc.dc.service.receipt.BankReceiptFetchListImpl;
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

public class AbcDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {


    @Override
    public void baseConfigInit() {
        // Transport defaults for the channel are plain TCP, a timeout of 3 in the template's unit,
        // and GBK text encoding; AbcDcCommonConfig uses the same GBK value as its charset default.
        this.setExchangeProtocol("tcp");
        this.setTimeOut(3);
        this.setCharSet("GBK");
    }


    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中国农业银行", "AbcDcMetaDataImpl_0", "ebg-receipt-banks-abc-dc", new Object[0]));
        // Using the shared ABC_DC constant ties this metadata to ABCDCFileParser.getBankVersion
        // and to the EBConfigMarkType annotation on AbcDcCommonConfig.
        setBankVersionID(bankVersionId);
        setBankShortName("ABC");
        setBankVersionName(ResManager.loadKDString("中国农业银行公网版", "AbcDcMetaDataImpl_1", "ebg-receipt-banks-abc-dc", new Object[0]));
        setDescription(ResManager.loadKDString("中国农业银行", "AbcDcMetaDataImpl_0", "ebg-receipt-banks-abc-dc", new Object[0]));
        // Three name variants (full, short and abbreviated) are the key names; the description
        // reuses the bank-name resource key AbcDcMetaDataImpl_0.
        setKeyNames(Lists.newArrayList(new String[]{ResManager.loadKDString("中国农业银行", "AbcDcMetaDataImpl_0", "ebg-receipt-banks-abc-dc", new Object[0]),ResManager.loadKDString("农业银行", "AbcDcMetaDataImpl_2", "ebg-receipt-banks-abc-dc", new Object[0]),ResManager.loadKDString("农行", "AbcDcMetaDataImpl_3", "ebg-receipt-banks-abc-dc", new Object[0])}));
    }

    @Override
    public boolean isSupportTodayReceipt() {
        // Returning true declares that receipts for the current day can be requested as well as
        // past days.
        return true;
    }


    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList();
    }

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // The single option abcPushMode is stored as "true" or "false", shown as Yes/No, and
        // defaults to "true". Its help text says to keep bank push unless ERP download is needed,
        // which is limited to under 50 MB of receipts a day and no history older than seven days.
        // The three trailing false flags are passed to getMlBankLoginConfig unchanged.
        return Lists.newArrayList(new BankLoginConfig[]{BankLoginConfigUtil.getMlBankLoginConfig("abcPushMode", new MultiLangEnumBridge("是否银行主动推送回单",
                "AbcDcMetaDataImpl_4", "ebg-receipt-banks-abc-dc"), new MultiLangEnumBridge(
                "默认请选择'是'，银行主动推送文件；若需要通过erp接口下载则选'否'，要求回单量小于50m每日，且不保存7天前的历史回单，且回单任务不展示每单的详情", "AbcDcMetaDataImpl_5",
                "ebg-receipt-banks-abc-dc"),Lists.newArrayList(new String[] { "true", "false" }), Lists.newArrayList(new MultiLangEnumBridge[] { PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME }), "true", false, false, false)});

    }


    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Three service classes: the shared FileReceiptImpl from the business package, plus this
        // bank's list fetcher and downloader.
        return Lists.newArrayList(new Class[]{FileReceiptImpl.class, BankReceiptFetchListImpl.class, BankReceiptDownloadImpl.class});
    }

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
        return new BankBusinessConfig();
    }

}
