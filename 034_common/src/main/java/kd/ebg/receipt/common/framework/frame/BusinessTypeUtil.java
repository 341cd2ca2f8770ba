/*
 * Holds fixed lookup tables, filled once at class load, that sort operation codes into groups and
 * map each query code to the code it synchronizes. The tables are written only in the static block
 * and only read afterwards. Each predicate treats a code as a member when its table gives a
 * non-empty display name. getBusinessType reads the separate code-to-code table, and all access
 * goes through the single INSTANCE.
 */
package kd.ebg.receipt.common.framework.frame;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;

public class BusinessTypeUtil {

    /**
     * Holds the four query codes, the only ones for which isMuilPage returns true.
     */
    private static final Map<String, String> replayTypeMap = new HashMap();
    /**
     * Holds the five standalone operation codes that isOnlyBusiness checks.
     */
    private static final Map<String, String> businessTypeMap = new HashMap();
    /**
     * Holds eight codes, including the four query codes also in replayTypeMap, so a code such as
     * "queryPay" passes both isMuilPage and isSynBusiness.
     */
    private static final Map<String, String> synTypeMap = new HashMap();
    /**
     * Keys are the same four query codes; each value is the code that the query synchronizes.
     */
    private static final Map<String, String> synMap = new HashMap();
    public static final BusinessTypeUtil INSTANCE = new BusinessTypeUtil();

    static {
        //QueryPay
        replayTypeMap.put("queryPay", ResManager.loadKDString("付款同步", "BusinessTypeUtil_0", "ebg-receipt-common"));
        //QueryOverseaPay
        replayTypeMap.put("queryOverseaPay", ResManager.loadKDString("跨境付款同步", "BusinessTypeUtil_1", "ebg-receipt-common"));
        //QueryNotePayable
        replayTypeMap.put("queryNotePayable", ResManager.loadKDString("应付票据同步", "BusinessTypeUtil_2", "ebg-receipt-common"));
        //QueryNoteReceivable
        replayTypeMap.put("queryNoteReceivable", ResManager.loadKDString("应收票据同步", "BusinessTypeUtil_3", "ebg-receipt-common"));

        //SyncAccount
        businessTypeMap.put("syncAccount", ResManager.loadKDString("账号同步", "BusinessTypeUtil_4", "ebg-receipt-common"));
        //ListBankLogin
        businessTypeMap.put("listBankLogin", ResManager.loadKDString("银行接口列表", "BusinessTypeUtil_5", "ebg-receipt-common"));
        //UpdatePayStatus
        businessTypeMap.put("updatePayStatus", ResManager.loadKDString("更新付款状态", "BusinessTypeUtil_6", "ebg-receipt-common"));
        //Ping
        businessTypeMap.put("ping", ResManager.loadKDString("银行接口连接", "BusinessTypeUtil_7", "ebg-receipt-common"));
        //NoteStatusUpdate
        businessTypeMap.put("noteStatusUpdate", ResManager.loadKDString("更新票据状态", "BusinessTypeUtil_8", "ebg-receipt-common"));

        //Pay
        synTypeMap.put("pay", ResManager.loadKDString("付款", "BusinessTypeUtil_9", "ebg-receipt-common"));
        //OverseaPay
        synTypeMap.put("overseaPay", ResManager.loadKDString("跨境付款", "BusinessTypeUtil_10", "ebg-receipt-common"));
        //QueryNoteReceivable
        synTypeMap.put("queryNoteReceivable", ResManager.loadKDString("应收同步", "BusinessTypeUtil_11", "ebg-receipt-common"));
        //NotePayable
        synTypeMap.put("notePayable", ResManager.loadKDString("应付", "BusinessTypeUtil_12", "ebg-receipt-common"));
        //NoteReceivable
        synTypeMap.put("noteReceivable", ResManager.loadKDString("应收", "BusinessTypeUtil_13", "ebg-receipt-common"));
        //QueryNotePayable
        synTypeMap.put("queryNotePayable", ResManager.loadKDString("应付同步", "BusinessTypeUtil_14", "ebg-receipt-common"));
        //QueryPay
        synTypeMap.put("queryPay", ResManager.loadKDString("付款同步", "BusinessTypeUtil_0", "ebg-receipt-common"));
        //QueryOverseaPay
        synTypeMap.put("queryOverseaPay", ResManager.loadKDString("跨境支付同步", "BusinessTypeUtil_15", "ebg-receipt-common"));

        //QueryNotePayable
        synMap.put("queryNotePayable", "notePayable");
        //QueryNoteReceivable
        synMap.put("queryNoteReceivable", "noteReceivable");
        //QueryPay
        synMap.put("queryPay", "pay");
        //QueryOverseaPay
        synMap.put("queryOverseaPay", "overseaPay");
    }

    /**
     * Private, so INSTANCE is the only instance.
     */
    private BusinessTypeUtil() {

    }

    /**
     * Only the value stored for the code is examined, so a code missing from replayTypeMap yields
     * false.
     */
    public boolean isMuilPage(String replayTypeCode) {
        String result = replayTypeMap.get(replayTypeCode);
        return StringUtils.isNotEmpty(result);
    }

    /**
     * For example, "ping" gives true and "queryPay" gives false.
     */
    public boolean isOnlyBusiness(String replayTypeCode) {
        String result = businessTypeMap.get(replayTypeCode);
        return StringUtils.isNotEmpty(result);
    }

    /**
     * Both a base code such as "pay" and its query code "queryPay" give true.
     */
    public boolean isSynBusiness(String replayTypeCode) {
        String result = synTypeMap.get(replayTypeCode);
        return StringUtils.isNotEmpty(result);
    }

    /**
     * For example, "queryPay" returns "pay", while "pay" is not a key and returns null.
     */
    public String getBusinessType(String replayTypeCode) {
        return synMap.get(replayTypeCode);
    }
}
