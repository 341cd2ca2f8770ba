/*
 * Builds UTF-8 XML request messages for the bank. Each public builder puts its business fields
 * into a map and passes it, with a transaction code and corporate ID, to getRequestXml. That
 * method assembles an HTBankData root holding ReqData, which in turn holds a ReqHead from
 * getRequestHeadElement and a ReqParam with one child per map entry. Every header gets a fresh
 * terminal date, time and random sequence number, so repeated calls with the same arguments yield
 * different messages.
 */
package kd.ebg.receipt.banks.ynhtb.dc.service.receipt.utils;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Document;
import org.jdom.Element;

public class RequestPacker {
	public static String getSelDetailRequestXml(String corpId, String accNo, LocalDate beginDate, LocalDate endDate) {
		Map<String, String> reqParams = Maps.newHashMapWithExpectedSize(16);
		reqParams.put("AcctNo", accNo);
		// yyyyMMdd gives eight digits, a four-digit year then a two-digit month and day, with no
		// separators; a null date throws NullPointerException.
		reqParams.put("BeginDate", beginDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
		reqParams.put("EndDate", endDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
		String requestXml = getRequestXml("500002", corpId, reqParams);
		return requestXml;
	}


	public static String getRequestXml(String tranCode, String corpId, Map<String, String> reqParam) {
		Element root = JDomExtUtils.createRoot("HTBankData");
		Element ReqData = new Element("ReqData");
		Element ReqParam = new Element("ReqParam");

		JDomExtUtils.addChild(root, ReqData);
		JDomExtUtils.addChild(ReqData, getRequestHeadElement(tranCode, corpId));
		JDomExtUtils.addChild(ReqData, ReqParam);

		// HashMap iteration order is unspecified, so the order of child elements under ReqParam
		// need not match the order in which fields were put.
		for (Map.Entry<String,String> entry : reqParam.entrySet()) {
			String key = entry.getKey();
			JDomExtUtils.addChild(ReqParam, key, reqParam.get(key));
		}

		return JDomExtUtils.doc2StrUTF8(new Document(root));
	}

	public static Element getRequestHeadElement(String tranCode, String corpId) {
		Element root = JDomExtUtils.createRoot("ReqHead");
		JDomUtils.addChild(root, "Version", "1.0");
		JDomUtils.addChild(root, "TranCode", tranCode);
		// TermDate and TermTime come from the JVM clock and default time zone at build time, not
		// from the business dates in ReqParam.
		JDomUtils.addChild(root, "TermDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
		JDomUtils.addChild(root, "TermTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
		JDomUtils.addChild(root, "SeqNo", getSeqNo());
		JDomUtils.addChild(root, "CorpId", corpId);
		return root;
	}

	public static String getSeqNo() {
		String uuid = UUID.randomUUID().toString();
		// Removing the four hyphens leaves the UUID's 32 hex characters.
		return uuid.replaceAll("-", "");
	}

	public static String get520003RequestXml(String corpId, String accNo, LocalDate oldTermDate, String oldSeqNo) {
		Map<String, String> reqParams = Maps.newHashMapWithExpectedSize(16);
		reqParams.put("AcctNo", accNo);
		// OldTermDate uses the same yyyyMMdd form as the header's TermDate, while OldSeqNo is
		// written exactly as given.
		reqParams.put("OldTermDate", oldTermDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
		reqParams.put("OldSeqNo", oldSeqNo);
		String requestXml = getRequestXml("520003", corpId, reqParams);
		return requestXml;
	}

	public static String get520005RequestXml(String corpId, String accNo, String hostTranDate, String hostSeqNo, String dcFlag, String dtlSeqNo) {
		Map<String, String> reqParams = Maps.newHashMapWithExpectedSize(16);
		reqParams.put("AcctNo", accNo);
		// Unlike the LocalDate parameters of the other builders, HostTranDate arrives as a string
		// and is written as given, so the caller must already have it in the bank's expected form.
		reqParams.put("HostTranDate", hostTranDate);
		reqParams.put("HostSeqNo", hostSeqNo);
		reqParams.put("DcFlag", dcFlag);
		reqParams.put("DtlSeqNo", dtlSeqNo);
		String requestXml = getRequestXml("520005", corpId, reqParams);
		return requestXml;
	}


}
