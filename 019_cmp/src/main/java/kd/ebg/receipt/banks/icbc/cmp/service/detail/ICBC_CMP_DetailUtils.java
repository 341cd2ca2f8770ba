package kd.ebg.receipt.banks.icbc.cmp.service.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.utils.StrUtil;

/**
 * 工行明细的交易类型：资金池的自动上收（autotransup）与自动下拨（autotransdown），其余交易为空。
 */
public class ICBC_CMP_DetailUtils {

    /**
     * The bank names an automatic fund-pool transfer in the receipt information with the same texts that
     * SeniorDetailImpl looks for in the summary; the business type number and the operator (third field of TInfoNew)
     * carry no further type here. An ordinary transaction has no type ("").
     */
    public static String getTransType(String busTypNo, String user, String receiptInfo) {
        // Null or empty receipt info returns "" before contains is called.
        if (StrUtil.isEmpty(new String[] { receiptInfo })) {
            return "";
        }
        // The collection texts are tested first, so info containing both a collection and a
        // payment phrase yields autotransup.
        if (receiptInfo.contains(ResManager.loadKDString("资金上收", "SeniorDetailImpl_7", "ebg-receipt-banks-icbc-cmp", new Object[0]))
                || receiptInfo.contains(ResManager.loadKDString("资金池成员归集", "SeniorDetailImpl_8", "ebg-receipt-banks-icbc-cmp", new Object[0]))) {
            return "autotransup";
        }
        if (receiptInfo.contains(ResManager.loadKDString("资金池成员支付", "SeniorDetailImpl_9", "ebg-receipt-banks-icbc-cmp", new Object[0]))) {
            return "autotransdown";
        }
        return "";
    }
}
