/*
 * Shared constants for the ICBC CMP receipt module: text length limits, version keys with
 * localized descriptions, markers for tagging and splitting reference text, message version
 * strings, and date formatters. SeniorDetailImpl uses ICBC_VERSION_10 when building the QHISD
 * request.
 */
package kd.ebg.receipt.banks.icbc.cmp.constants;

import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public interface ICBC_CMP_Contants {
	public final static String BANK_VERSION = "ICBC_CMP";
	public final static int Summary_lenth = 20;// <摘要>
	public final static int PostScript_Span_lenth = 60;// <附言>在第一个空格不同
	public final static int PostScript_Same_lenth = 100;// <附言>在第一个空格相同
	public final static int RecCityName_lenth = 40;// <收款人开户地点>

	/**
	 * Version keys; each has a matching description constant below.
	 */
	public final static String HEAD_OFFICE_OLD = "MASTER_OLD_VERSION";// 总行旧版
	public final static String BEIJING_BRANCH = "BJ_VERSION";// 北京分行
	public final static String HEAD_OFFICE_NEW = "MASTER_NEW_VERSION";// 总行新版

	/**
	 * The three arguments are default text, resource key and resource project, the same triple
	 * that ResManager.loadKDString takes elsewhere in this module.
	 */
	public final static MultiLangEnumBridge HEAD_OFFICE_OLD_DESC = new MultiLangEnumBridge("总行旧版",
			"ICBC_CMP_Contants_0", "ebg-receipt-banks-icbc-cmp");// 总行旧版
	public final static MultiLangEnumBridge BEIJING_BRANCH_DESC = new MultiLangEnumBridge("北京分行",
			"ICBC_CMP_Contants_1", "ebg-receipt-banks-icbc-cmp");// 北京分行
	public final static MultiLangEnumBridge HEAD_OFFICE_NEW_DESC = new MultiLangEnumBridge("总行新版",
			"ICBC_CMP_Contants_2", "ebg-receipt-banks-icbc-cmp");// 总行新版

	public final static String ICBC_CMP_OFD = "OFD";
	public final static MultiLangEnumBridge ICBC_CMP_OFD_DESC = new MultiLangEnumBridge("OFD",null,null);// OFD文件描述,不翻译

	public final static String SRC_NUMBER_SPLIT = "@KD";
	/**
	 * Same text that SeniorDetailImpl.parse looks for in Ref, PostScript and BusCode to recover a
	 * payment sequence id.
	 */
	public final static String REF_PREFIX = "KD_";
	public final static String SUMMARY_SPLIT = " ";

	public final static String ICBC_VERSION_01 = "0.0.0.1";
	/**
	 * Sent by SeniorDetailImpl.pack as the version in the QHISD message head.
	 */
	public final static String ICBC_VERSION_10 = "0.0.1.0";

	/**
	 * Same text that parse puts between a repeated receipt number and its four-digit counter.
	 */
	public final static String RECEIPTNO_SEPARATOR = "-";

	/**
	 * DateTimeFormatter is immutable, so one static instance serves every caller.
	 */
	public final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	public final static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
}
