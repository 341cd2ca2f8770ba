/*
 * Finds the area code for a bank account. It tries four sources in a fixed order: the account's
 * own area code, one special city name, a name-table match on the city, and a name-table match on
 * the province. If all of these fail it throws a service exception that names the account. The
 * name table is a static map from two-digit codes to localized region names, filled once when the
 * class loads. Matching checks whether a table name occurs as a substring of the given city or
 * province text.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.utils.StrUtil;

public class AcntNumberHelper {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(AcntNumberHelper.class);

    /**
     * Passes the account's area code, city, province and number to the lookup and logs the code it
     * finds. When no code can be found it throws instead of returning.
     */
    public static String getAreaCodeByAcnt(BankAcnt acnt) {
        String code = getAreaCode(acnt.getAreaCode(), acnt.getCity(), acnt.getProvince(), acnt.getAccNo());
        logger.info("地区码为{}", code);
        return code;
    }

    /**
     * A non-empty explicit area code wins outright, trimmed, and the city and province are never
     * consulted.
     */
    private static String getAreaCode(String areaCode, String city, String provice, String accNo) {
        if (!StrUtil.isEmpty(areaCode))
            return areaCode.trim();
        String resultAreaCode = null;
        if (!StrUtil.isEmpty(city)) {
            // This city name contains the table name for code "21", so a plain substring match
            // would return "21". The check returns "28" first, which is the table code whose name
            // is the one for Qinghai.
            if (city.contains(ResManager.loadKDString("海南藏族自治州", "AcntNumberHelper_0", "ebg-receipt-banks-abc-dc", new Object[0])))
                return "28";
            resultAreaCode = getCode(city.trim());
        }
        // If the city gave no match, the lookup falls through to the province. A city match always
        // takes precedence over the province.
        if (!StrUtil.isEmpty(resultAreaCode))
            return resultAreaCode;
        if (!StrUtil.isEmpty(provice))
            resultAreaCode = getCode(provice.trim());
        if (!StrUtil.isEmpty(resultAreaCode))
            return resultAreaCode;
        // Reached only when the area code, city and province all yield nothing. The message
        // includes the account number so the user can fix that account's data.
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银企平台校验不通过：账号[%s]的地区码为空，业务无法进行。请维护该账号的地区码。",
                "AcntNumberHelper_45", "ebg-receipt-banks-abc-dc", new Object[0]), accNo));
    }

    /**
     * A HashMap gives no iteration order. If the input contains two table names, as "辽宁大连"
     * contains both "辽宁" (06) and "大连" (34), which code comes back depends on hash order, not on
     * which name is more specific.
     */
    private static Map<String, String> provinceCodes = new HashMap<>(16);

    static {
        // The names are loaded through ResManager, so matching compares against the localized
        // strings, and the city or province text must use the same wording.
        provinceCodes.put("02", ResManager.loadKDString("天津", "AcntNumberHelper_3", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("04", ResManager.loadKDString("山西", "AcntNumberHelper_4", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("05", ResManager.loadKDString("内蒙", "AcntNumberHelper_5", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("06", ResManager.loadKDString("辽宁", "AcntNumberHelper_6", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("07", ResManager.loadKDString("吉林", "AcntNumberHelper_7", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("08", ResManager.loadKDString("黑龙江", "AcntNumberHelper_8", "ebg-receipt-banks-abc-dc", new Object[0]));

        provinceCodes.put("03", ResManager.loadKDString("上海", "AcntNumberHelper_9", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("10", ResManager.loadKDString("江苏", "AcntNumberHelper_10", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("11", ResManager.loadKDString("北京", "AcntNumberHelper_11", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("12", ResManager.loadKDString("安徽", "AcntNumberHelper_12", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("13", ResManager.loadKDString("福建", "AcntNumberHelper_13", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("14", ResManager.loadKDString("江西", "AcntNumberHelper_14", "ebg-receipt-banks-abc-dc", new Object[0]));

        provinceCodes.put("15", ResManager.loadKDString("山东", "AcntNumberHelper_15", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("16", ResManager.loadKDString("河南", "AcntNumberHelper_16", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("17", ResManager.loadKDString("湖北", "AcntNumberHelper_17", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("18", ResManager.loadKDString("湖南", "AcntNumberHelper_18", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("19", ResManager.loadKDString("浙江", "AcntNumberHelper_19", "ebg-receipt-banks-abc-dc", new Object[0]));

        provinceCodes.put("20", ResManager.loadKDString("广西", "AcntNumberHelper_20", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("21", ResManager.loadKDString("海南", "AcntNumberHelper_21", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("22", ResManager.loadKDString("四川", "AcntNumberHelper_22", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("23", ResManager.loadKDString("贵州", "AcntNumberHelper_23", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("24", ResManager.loadKDString("云南", "AcntNumberHelper_24", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("25", ResManager.loadKDString("西藏", "AcntNumberHelper_25", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("26", ResManager.loadKDString("陕西", "AcntNumberHelper_26", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("27", ResManager.loadKDString("甘肃", "AcntNumberHelper_27", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("28", ResManager.loadKDString("青海", "AcntNumberHelper_28", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("29", ResManager.loadKDString("宁夏", "AcntNumberHelper_29", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("30", ResManager.loadKDString("新疆", "AcntNumberHelper_30", "ebg-receipt-banks-abc-dc", new Object[0]));

        provinceCodes.put("31", ResManager.loadKDString("重庆", "AcntNumberHelper_31", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("34", ResManager.loadKDString("大连", "AcntNumberHelper_32", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("38", ResManager.loadKDString("青岛", "AcntNumberHelper_33", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("39", ResManager.loadKDString("宁波", "AcntNumberHelper_34", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("40", ResManager.loadKDString("厦门", "AcntNumberHelper_35", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("41", ResManager.loadKDString("深圳", "AcntNumberHelper_36", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("44", ResManager.loadKDString("广东", "AcntNumberHelper_37", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("50", ResManager.loadKDString("河北", "AcntNumberHelper_38", "ebg-receipt-banks-abc-dc", new Object[0]));

        provinceCodes.put("71", ResManager.loadKDString("台湾", "AcntNumberHelper_39", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("81", ResManager.loadKDString("营业部", "AcntNumberHelper_40", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("97", ResManager.loadKDString("香港", "AcntNumberHelper_41", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("98", ResManager.loadKDString("澳门", "AcntNumberHelper_42", "ebg-receipt-banks-abc-dc", new Object[0]));
        provinceCodes.put("99", ResManager.loadKDString("总行", "AcntNumberHelper_43", "ebg-receipt-banks-abc-dc", new Object[0]));
    }

    /**
     * Returns the key of the first entry, in map iteration order, whose name occurs anywhere in
     * the input. It returns "" for empty input or when no name matches. For example, "江苏省南京市"
     * contains "江苏" and yields "10".
     */
    private static String getCode(String provinceOrCity) {
        if (StrUtil.isEmpty(provinceOrCity))
            return "";
        Iterator it = provinceCodes.entrySet().iterator();

        Map.Entry entry;
        String pName;
        String pCode;
        // The loop keeps advancing while indexOf reports -1 (name not found). It returns "" once
        // the iterator runs out.
        do {
            if (!it.hasNext())
                return "";
            entry = (Map.Entry) it.next();
            pName = (String) entry.getValue();
            pCode = (String) entry.getKey();
        } while (-1 == provinceOrCity.indexOf(pName));

        return pCode;
    }
}
