package kd.ebg.receipt.common.framework.utils;

import java.util.regex.Pattern;

import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.services.BankCurrencyService;
import kd.ebg.receipt.common.framework.services.IsoCurrencyService;

/**
 *币种转换工具类
 *
 */
public class CurrencyUtils {

    /**
     * 标准币种转数字币种
     * @param isoCode 标准币种:CNY
     * @return 数字币种:0
     */
    public static String convert2Bank(String isoCode) {
        // Both IDs come from the current EBContext, so this overload needs a context set on the
        // calling thread.
        String bankVersionID = EBContext.getContext().getBankVersionID();
        String customID = EBContext.getContext().getCustomID();
        return convert2Bank(isoCode, bankVersionID, customID);
    }

    /**
     * 标准币种转数字币种
     * @param isoCode 标准币种:CNY
     * @param bankVersionID 版本号
     * @param customID 企业号
     * @return 数字币种:0
     */
    public static String convert2Bank(String isoCode, String bankVersionID, String customID) {
        // The ISO check runs before the bank lookup, so a code it rejects never reaches
        // BankCurrencyService.
        IsoCurrencyService.getInstance().checkIsoCurrency(isoCode);
        return BankCurrencyService.getInstance().getBankCurrency(bankVersionID, isoCode, customID);
    }

    /**
     * 数字币种转标准币种
     *
     * @param bankCurrency 数字币种:0
     * @return 标准币种:CNY
     */
    public static String convert2Iso(String bankCurrency) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        String customID = EBContext.getContext().getCustomID();
        return convert2Iso(bankCurrency, bankVersionID, customID);
    }

    /**
     * 数字币种转标准币种，固定返回CNY
     *
     * @param bankCurrency  数字币种:0
     * @param bankVersionID 版本号
     * @param customID      企业号
     * @return 标准币种:CNY
     */
    public static String convert2Iso(String bankCurrency, String bankVersionID, String customID) {
        // Every input, including null, maps to CNY; the version and enterprise IDs are ignored.
        return "CNY";
    }

    /**
     * 币种转名称，固定返回CNY
     *
     * @param bankCurrency 数字币种:0
     * @return 币种名称:CNY
     */
    public static String getCurrencyName(String bankCurrency) {
        // The result is discarded, but this call still reads EBContext, so it runs only where a
        // context exists.
        convert2Iso(bankCurrency);
        return "CNY";
    }

    /**
     * 标准币种校验，不做任何处理
     *
     * @param isoCurrency 标准币种:CNY
     */
    public static void checkIsoCurrency(String isoCurrency) {
    }

    /**
     * 是否为标准币种（非纯数字即视为标准币种）
     */
    public static boolean isISOCurrency(String currency) {
        // The pattern allows zero digits, so an empty string counts as non-ISO; a null currency
        // makes matcher throw.
        Pattern p = Pattern.compile("[0-9]*");
        return !p.matcher(currency).matches();
    }

}
