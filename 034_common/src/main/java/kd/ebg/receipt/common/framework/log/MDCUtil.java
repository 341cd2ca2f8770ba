/*
 * Copies fields of the current business context into the slf4j MDC, which is held per thread, so
 * log output carries them, and removes them again in two groups. initMDC runs when work starts;
 * because it skips empty values instead of removing keys, a reused thread keeps values from its
 * previous task unless clearBussinessMDC and clearBankMDC ran first. The two key arrays share no
 * key and together cover every key initMDC can set.
 */
package kd.ebg.receipt.common.framework.log;

import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.BankAcnt;

import org.slf4j.MDC;

/**
 * 把业务上下文放进 slf4j MDC，EBGLogger 写日志表时从 MDC 读取这些键。
 */
public class MDCUtil {

    public static final String BUSSINESS_TYPE = "bussiness_type";
    public static final String BIZ_NAME = "bizName";
    public static final String SUB_BIZ_NAME = "subBizName";
    public static final String CUSTOMER_ID = "customerID";
    public static final String LOGGER_BANK_NO = "logger_bank_no";
    public static final String LOGGER_BATCH_NO = "logger_batch_no";
    public static final String LOGGER_DETAIL_NO = "logger_detail_no";
    public static final String BANK_VERSION_ID = "bankVersionID";
    public static final String BANK_LOGIN_ID = "bankLoginID";
    public static final String ACCOUNT = "account";

    /**
     * BUSSINESS_TYPE is cleared here even though initMDC does not set it.
     */
    private static final String[] BUSSINESS_KEYS = {BUSSINESS_TYPE, BIZ_NAME, SUB_BIZ_NAME, CUSTOMER_ID,
            EBGLogger.CLOUD_APP_NAME, LOGGER_BANK_NO, LOGGER_BATCH_NO, LOGGER_DETAIL_NO};

    private static final String[] BANK_KEYS = {BANK_VERSION_ID, BANK_LOGIN_ID, ACCOUNT};

    /**
     * 用当前线程的业务上下文初始化，没有上下文时只设置应用名。
     */
    public static void initMDC() {
        initMDC(EBContext.getLoggerContext());
    }

    /**
     * 上下文中为空的值不放入 MDC，已有的同名键保持不变。
     */
    public static void initMDC(EBContext context) {
        // Put before the null check, so the application name is present even when there is no
        // context.
        MDC.put(EBGLogger.CLOUD_APP_NAME, EBGLogger.APP_NAME);
        if (context == null) {
            return;
        }
        put(BIZ_NAME, context.getBizName());
        put(SUB_BIZ_NAME, context.getSubBizName());
        put(CUSTOMER_ID, context.getCustomID());
        put(BANK_VERSION_ID, context.getBankVersionID());
        put(BANK_LOGIN_ID, context.getBankLoginID());
        // The account number is set only when the context carries a bank account; otherwise any
        // account key already in the MDC stays.
        BankAcnt bankAcnt = context.getBankAcnt();
        if (bankAcnt != null) {
            put(ACCOUNT, bankAcnt.getAccNo());
        }
        put(LOGGER_BANK_NO, context.getLogger_bank_no());
        put(LOGGER_BATCH_NO, context.getLogger_batch_no());
        put(LOGGER_DETAIL_NO, context.getLogger_detail_no());
    }

    /**
     * 清除业务类型、业务名、客户号、应用名和日志编号。
     */
    public static void clearBussinessMDC() {
        for (String key : BUSSINESS_KEYS) {
            MDC.remove(key);
        }
    }

    /**
     * 清除银行版本、银行登录和账号。
     */
    public static void clearBankMDC() {
        for (String key : BANK_KEYS) {
            MDC.remove(key);
        }
    }

    private static void put(String key, String value) {
        // Whitespace-only strings pass this check and are stored.
        if (value != null && !value.isEmpty()) {
            MDC.put(key, value);
        }
    }
}
