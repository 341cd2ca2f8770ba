/*
 * Queries an account's transaction details from ICBC with the QHISD request and maps each returned
 * record into a DetailInfo. hisDetail pages through results by calling the inherited doBiz. After
 * each call it copies the response's page number and NextTag back into the request, and it stops
 * when a page is last or empty. pack builds the XML request from the request's account, dates,
 * currency and next-page tag. parse decodes the reply, checks the result code and account, then
 * converts each rd record into amounts, counterpart, explanation, times, transaction type and a
 * receipt number kept unique within the page.
 */
package kd.ebg.receipt.banks.icbc.cmp.service.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.icbc.cmp.constants.ICBC_CMP_Contants;
import kd.ebg.receipt.banks.icbc.cmp.service.receipt.ICBC_CMP_Packer;
import kd.ebg.receipt.banks.icbc.cmp.service.receipt.ICBC_CMP_Parser;
import kd.ebg.receipt.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.atomic.IHisDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.business.detail.utils.DetailSysFiled;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.match.MatchRule;
import kd.ebg.receipt.common.framework.utils.ParserUtils;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.utils.StrUtil;

import org.jdom.Element;

public class SeniorDetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

	private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SeniorDetailImpl.class);

	/**
	 * Keeps the base configuration and adds a form-urlencoded content type.
	 */
	@Override
	public void configFactory(ConnectionFactory factory) {
		super.configFactory(factory);
		factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
	}

	/**
	 * The caller's request is changed: pageNum and nextPageTag are overwritten for each further
	 * page. Details are appended to the first page's list. An empty page ends the loop even when
	 * the bank sent a NextTag.
	 */
	public EBBankDetailResponse hisDetail(BankDetailRequest request) {
		EBBankDetailResponse response = new EBBankDetailResponse();
		EBBankDetailResponse tempResponse = doBiz(request);
		response.setDetails(tempResponse.getDetails());
		while (!tempResponse.isLastPage() && tempResponse.getDetails().size() > 0) {
			request.setPageNum(tempResponse.getPageNum());
			request.setNextPageTag(tempResponse.getNextPageTag());
			tempResponse = doBiz(request);
			response.getDetails().addAll(tempResponse.getDetails());
		}
		return response;
	}

	/**
	 * Current and historical queries both run the same paged QHISD query.
	 */
	public EBBankDetailResponse detail(BankDetailRequest request) {
		return hisDetail(request);
	}

	@Override
	public boolean match(BankDetailRequest request) {
		return super.match(request);
	}

	public String pack(BankDetailRequest request) {
		Element root = ICBC_CMP_Packer.createICBCCMPRoot("QHISD");
		Element eb = root.getChild("eb");
		Element in = JDomUtils.addChild(eb, "in");

		JDomUtils.addChild(in, "AccNo", request.getHeader().getAcnt().getAccNo());
		// Both dates go out as yyyyMMdd.
		JDomUtils.addChild(in, "BeginDate", request.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
		JDomUtils.addChild(in, "EndDate", request.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));
		JDomUtils.addChild(in, "MinAmt", "1");
		JDomUtils.addChild(in, "MaxAmt", "999999999999999");
		JDomUtils.addChild(in, "BankType", "");
		// Carries the tag from the previous page's response, which lets the bank continue from
		// there.
		JDomUtils.addChild(in, "NextTag", request.getNextPageTag());
		JDomUtils.addChild(in, "CurrType", request.getHeader().getBankCurrency());
		JDomUtils.addChild(in, "DueBillNo", "");
		JDomUtils.addChild(in, "AcctSeq", "");
		JDomUtils.addChild(in, "ComplementFlag", "");

		String encoding = EBContext.getContext().getCharsetName();
		String msg = JDomUtils.root2String(root, encoding);
		// Wraps the XML with a head that carries the QHISD code and version 0.0.1.0.
		return ICBC_CMP_Packer.createMessageWithHead(msg, "QHISD", ICBC_CMP_Contants.ICBC_VERSION_10);
	}

	public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
		String rspStrDecoded = ICBC_CMP_Parser.decodeRsp(responseStr, true);
		List<DetailInfo> detailList = new ArrayList(16);
		BankAcnt acnt = request.getHeader().getAcnt();

		String encoding = EBContext.getContext().getCharsetName();
		Element root = JDomUtils.string2Root(rspStrDecoded, encoding);
		Element eb = root.getChild("eb");
		Element out = eb.getChild("out");
		Element pub = eb.getChild("pub");

		pub.getChildText("fSeqno");

		BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);
		// "0" is success. B0116 and 310211 return an empty page instead of failing, and hisDetail
		// then stops because the page has no details. Any other code throws with the code and
		// message.
		if (!"0".equals(headRsp.getResponseCode())) {
			if ("B0116".equals(headRsp.getResponseCode())) {
				return new EBBankDetailResponse(detailList);
			}
			if ("310211".equals(headRsp.getResponseCode())) {
				return new EBBankDetailResponse(detailList);
			}
			String errMsg = String.format(ResManager.loadKDString("当日明细查询失败 :%s", "SeniorDetailImpl_11", "ebg-receipt-banks-icbc-cmp", new Object[0]), StrUtil
					.join(" ", new Object[] { headRsp.getResponseCode(), headRsp.getResponseMessage() }));
			throw EBExceiptionUtil.serviceException(errMsg);
		}

		String accNo = out.getChildTextTrim("AccNo");
		String currency = out.getChildTextTrim("CurrType");
		logger.info("币别1{}", currency);
		// Converted once per response and copied onto every record of the page.
		currency = CurrencyManager.instance().convert2BankStandard(currency);
		logger.info("币别2{}", currency);
		// A reply for a different account than the one requested is rejected.
		if (!accNo.equals(acnt.getAccNo())) {
			String errMsg = String.format(ResManager.loadKDString("工行错误的响应:请求的账号是%1$s;返回的账号却是%2$s",
					"SeniorDetailImpl_12", "ebg-receipt-banks-icbc-cmp", new Object[0]),
					new Object[] { acnt.getAccNo(), accNo });
			throw EBExceiptionUtil.serviceException(errMsg);
		}

		List list = out.getChildren("rd");
		// Counts repeats of a receipt number within this page only, since the map is new on each
		// parse call.
		Map<String, Integer> countMap = new HashMap(16);
		for (int i = 0; i < list.size(); i++) {
			DetailInfo detail = new DetailInfo();
			Element rd = (Element) list.get(i);
			detail.setCurrency(currency);

			String drcrf = rd.getChildTextTrim("Drcrf");
			String debitAmountStr = JDomUtils.getChildText(rd, "DebitAmount");
			String creditAmountStr = JDomUtils.getChildText(rd, "CreditAmount");
			String balanceStr = JDomUtils.getChildText(rd, "Balance");

			// Throws only when both amounts are empty; one of them may be missing.
			if (StrUtil.isEmpty(new String[] { debitAmountStr }) && StrUtil.isEmpty(new String[] { creditAmountStr })) {
				throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("工行返回的交易金额为空,debitAmount=%1$s,creditAmount=%2$s","SeniorDetailImpl_13", "ebg-receipt-banks-icbc-cmp", new Object[0]), new Object[] { debitAmountStr,creditAmountStr }));
			}
			// These results can be null, as the checks below expect.
			BigDecimal debitAmount = ParserUtils.convertCentStr2Yuan(debitAmountStr);
			BigDecimal creditAmount = ParserUtils.convertCentStr2Yuan(creditAmountStr);
			BigDecimal balance = ParserUtils.convertCentStr2Yuan(balanceStr);

			// Drcrf "1" takes DebitAmount and defaults a missing credit to zero. "2" is the mirror
			// case. Any other flag throws.
			if ("1".equals(drcrf)) {
				detail.setDebitAmount(debitAmount);
				if (null != creditAmount) {
					detail.setCreditAmount(creditAmount);
				} else {
					detail.setCreditAmount(ParserUtils.ZERO);
				}
			} else if ("2".equals(drcrf)) {
				detail.setCreditAmount(creditAmount);
				if (null != debitAmount) {
					detail.setDebitAmount(debitAmount);
				} else {
					detail.setDebitAmount(ParserUtils.ZERO);
				}
			} else {
				throw EBExceiptionUtil.serviceException(String.format( ResManager.loadKDString("工行返回了未知的借贷标志Drcrf=%s","SeniorDetailImpl_14", "ebg-receipt-banks-icbc-cmp", new Object[0]), new Object[] { drcrf }));
			}

			if (null != balance) {
				detail.setBalance(balance);
			}
			String oppAccNo = rd.getChildTextTrim("RecipAccNo");
			String oppAccName = rd.getChildTextTrim("RecipName");
			String oppBankName = rd.getChildTextTrim("RecipBkName1");
			detail.setOppAccNo(oppAccNo);
			detail.setOppAccName(oppAccName);
			// RecipBkName1 is preferred, and RecipBkName is used when it is empty.
			if (StrUtil.isEmpty(new String[] { oppBankName })) {
				oppBankName = rd.getChildTextTrim("RecipBkName");
			}

			detail.setOppBankName(oppBankName);

			String summary = rd.getChildTextTrim("Summary");
			String postScript = rd.getChildTextTrim("PostScript");
			String ref = rd.getChildTextTrim("Ref");
			String busCode = rd.getChildTextTrim("BusCode");
			// Checked in order Ref, PostScript, BusCode, and only the first match is used. For
			// PostScript, the text before "KD_" is the sequence id and the text after it replaces
			// postScript. For example, "123KD_rent" gives id "123" and explanation "rent".
			if ((ref != null) && (ref.startsWith("KD_"))) {
				String batchNo = ref.substring("KD_".length());
				detail.setPayBankDetailSeqID(batchNo);
			} else if ((postScript != null) && (postScript.indexOf("KD_") != -1)) {
				String batchNo = postScript.substring(0, postScript.indexOf("KD_"));
				postScript = postScript.substring(batchNo.length() + "KD_".length());
				detail.setPayBankDetailSeqID(batchNo);
			} else if ((busCode != null) && (busCode.indexOf("KD_") != -1)) {
				// Unlike Ref, BusCode only has to contain "KD_" somewhere; the text after the
				// marker is taken.
				String batchNo = busCode.substring(busCode.indexOf("KD_") + "KD_".length());
				detail.setPayBankDetailSeqID(batchNo);
			}
			// Set on every record, whether or not a sequence id was found.
			detail.setKdFlag("KD");

			// The postScript text, with any KD_ tag stripped above, takes precedence over Summary.
			if (StrUtil.isEmpty(new String[] { postScript })) {
				detail.setExplanation(summary);
			} else {
				detail.setExplanation(postScript);
			}
			String masterCardNo = rd.getChildText("MDCARDNO");
			// A non-empty MDCARDNO is appended to the explanation after a localized label.
			if (!StrUtil.isEmpty(new String[] { masterCardNo })) {
				StringBuilder sb = new StringBuilder();
				sb.append(detail.getExplanation())
						.append(ResManager.loadKDString("-管家卡卡号：", "SeniorDetailImpl_5",
								"ebg-receipt-banks-icbc-cmp", new Object[0])).append(masterCardNo);
				detail.setExplanation(sb.toString());
			}
			String useCn = rd.getChildTextTrim("UseCN");
			detail.setUseCN(useCn);
			String timeStamp = rd.getChildTextTrim("Time");
			String dateStr = rd.getChildTextTrim("Date");
			// An 8-character Time (HH.mm.ss) is prefixed with Date as yyyy-MM-dd-. A value longer
			// than 19 characters is cut to yyyy-MM-dd-HH.mm.ss, which drops any fraction.
			if (timeStamp.length() == 8) {
				timeStamp = dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8)
						+ "-" + timeStamp;
			} else if (timeStamp.length() > 19) {
				timeStamp = timeStamp.substring(0, 19);
			}
			LocalDate date;
			try {
				date = LocalDate.parse(dateStr, DateTimeFormatter.BASIC_ISO_DATE);
				detail.setTransDate(date);
				LocalDateTime time = LocalDateTime.parse(timeStamp, DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss"));
				String _timeStr = time.toLocalTime().format(DateTimeFormatter.ofPattern("HHmmss"));
				LocalDateTime transTime = null;
				// Date gives the transaction day, and the timestamp supplies only the clock time.
				// The time is set to 23:59:59 of Date when the summary contains the agreed-deposit
				// text and the days differ, or when Date is earlier than the timestamp's day. For
				// example, if Date is day D and the timestamp is D+1 at 00.10.00, transTime is D
				// 23:59:59.
				if ((!StrUtil.isEmpty(new String[] { summary }))
						&& (summary.indexOf(ResManager.loadKDString("协定存款", "SeniorDetailImpl_6",
								"ebg-receipt-banks-icbc-cmp", new Object[0])) != -1)
						&& (!date.isEqual(time.toLocalDate()))) {
					transTime = LocalDateTime.parse(dateStr + "235959",
							DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
				} else if (date.isBefore(time.toLocalDate())) {
					transTime = LocalDateTime.parse(dateStr + "235959",
							DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
				} else {
					transTime = LocalDateTime.parse(dateStr + _timeStr, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
				}
				detail.setTransTime(transTime);
			} catch (Exception e) {
				// Any date or time parse failure is rethrown as a service exception.
				throw EBExceiptionUtil.serviceException(e);
			}
			String busTypNo = rd.getChildTextTrim("BusTypNo");
			String tInfoNew = rd.getChildTextTrim("TInfoNew");
			// The raw TInfoNew text is kept as a system field on the detail.
			DetailSysFiled.set(detail, "TInfoNew", tInfoNew);
			String user = "";
			if (!StrUtil.isEmpty(new String[] { tInfoNew })) {
				// The third "|"-separated field of TInfoNew is taken as the user, when there is one.
				String[] tInfoFields = tInfoNew.split("\\|");
				// For example, "a|b|c" gives "c", while "a|b" leaves the user empty.
				user = tInfoFields.length > 2 ? tInfoFields[2] : "";
			}
			String receiptInfo = rd.getChildTextTrim("ReceiptInfo");
			String transType = ICBC_CMP_DetailUtils.getTransType(busTypNo, user, receiptInfo);
			// The three localized fund-pool summaries override the type derived from BusTypNo,
			// user and ReceiptInfo.
			if ((ResManager.loadKDString("资金上收", "SeniorDetailImpl_7", "ebg-receipt-banks-icbc-cmp", new Object[0]).equals(summary))
					|| (ResManager.loadKDString("资金池成员归集", "SeniorDetailImpl_8", "ebg-receipt-banks-icbc-cmp", new Object[0]).equals(summary))) {
				detail.setTransType("autotransup");
			} else if (ResManager.loadKDString("资金池成员支付", "SeniorDetailImpl_9", "ebg-receipt-banks-icbc-cmp", new Object[0]).equals(summary)){
				detail.setTransType("autotransdown");
			}else {
				detail.setTransType(transType);
			}
			if (StrUtil.isEmpty(new String[] { timeStamp })) {
				timeStamp = "";
			}

			// The normalized timestamp string doubles as the business reference number.
			detail.setBizRefNo(timeStamp);
			String VouhNo = rd.getChildText("VouhNo");
			detail.setVouhNo(VouhNo);
			String detailNo = JDomUtils.getChildText(rd, "OnlySequence");
			// The record's JSON, with serialNo taken from OnlySequence, is stored on the detail.
			// Together with account and date, it also yields the receipt match number.
			String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(rd);
			JSONObject jsonObject = JSONObject.parseObject(jsonStr);
			jsonObject.put("serialNo", detailNo);
			jsonStr = jsonObject.toJSONString();
			detail.setJson(jsonStr);

			String receiptNo = MatchRule.getInstance().getReceiptMatchNo(accNo, dateStr, jsonStr);
			// The first occurrence keeps its number and stores 0. Later ones get a counter, so the
			// second becomes "X-0001" and the third "X-0002".
			if (countMap.containsKey(receiptNo)) {
				int count = countMap.get(receiptNo).intValue() + 1;
				countMap.put(receiptNo, Integer.valueOf(count));
				receiptNo = receiptNo + "-" + String.format("%04d", new Object[] { Integer.valueOf(count) });
			} else {
				countMap.put(receiptNo, Integer.valueOf(0));
			}
			detail.setReceiptNo(receiptNo);
			detailList.add(detail);
		}
		// An empty NextTag marks the last page. Otherwise the tag and the next page number go back
		// through hisDetail into the following request.
		String nextTag = out.getChildTextTrim("NextTag");
		EBBankDetailResponse response = new EBBankDetailResponse(detailList);
		response.setLastPage(EBGStringUtils.isEmpty(nextTag));
		response.setPageNum(request.getPageNum() + 1);
		response.setNextPageTag(nextTag);
		return response;
	}

	public String getDeveloper() {
		return "zhang san";
	}

	public String getBizCode() {
		// The same transaction code that pack writes into the request.
		return "QHISD";
	}

	public String getBizDesc() {
		return ResManager.loadKDString("2015年12月4日11:01:44 启用新版的高级明细查询接口", "SeniorDetailImpl_10",
				"ebg-receipt-banks-icbc-cmp", new Object[0]);
	}
}
