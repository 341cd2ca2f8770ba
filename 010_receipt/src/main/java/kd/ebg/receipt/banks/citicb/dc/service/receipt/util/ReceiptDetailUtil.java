/*
 * Joins account number, business type and receipt number into one dash-separated key and splits
 * such keys back into those three fields. Any field that is missing comes back as an empty string.
 */
package kd.ebg.receipt.banks.citicb.dc.service.receipt.util;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;

/**
 * 组合回单信息格式：账号-业务类型-回单号
 */
public class ReceiptDetailUtil {
	
	public static String getMixReceiptInfo(String accNo,String busiType,String receiptNo) {
		StringBuilder builder = new StringBuilder();
		builder.append(accNo).append("-").append(busiType).append("-").append(receiptNo);
		return builder.toString();
	}
	
	/**
	 * Splitting "6217-01-R9" returns "R9". A receipt number that itself contains "-" comes back
	 * cut at that dash.
	 */
	public static String getReciptNo(String mixStr) {
		String[] mixStrs = EBGStringUtils.split(mixStr, "-");
		if(mixStrs.length >= 3) {
			return mixStrs[2];
		}
		return "";
	}
	
	public static String getBusiType(String mixStr) {
		String[] mixStrs = EBGStringUtils.split(mixStr, "-");
		if(mixStrs.length >= 2) {
			return mixStrs[1];
		}
		return "";
	}
	
	/**
	 * This returns the text before the first dash.
	 */
	public static String getAccNo(String mixStr) {
		String[] mixStrs = EBGStringUtils.split(mixStr, "-");
		if(mixStrs.length >= 1) {
			return mixStrs[0];
		}
		return "";
	}

}
