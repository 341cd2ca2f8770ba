/*
 * Maps a receipt file name onto its account number, date, receipt number and amount by position,
 * after AbstractFileParser splits the name on the underscore that getFileSplit returns;
 * getBankVersion ties the parser to CBHB_DC.
 */
package kd.ebg.receipt.banks.cbhb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class CbhbDcFileParser extends AbstractFileParser {
	// 文件名各字段以"_"分隔：账号_日期_回单号_金额

	@Override
	public String getBankVersion() {
		return "CBHB_DC";
	}

	@Override
	public String getFileSplit() {
		return "_";
	}

	@Override
	public String getAccNo() {
		return this.getParsedString(0);
	}

	@Override
	public LocalDate getDate() {
		// Field 1 goes through LocalDateUtil.parserDate, so the date formats it accepts are
		// decided there.
		return LocalDateUtil.parserDate(this.getParsedString(1));
	}

	@Override
	public String getReceiptNo() {
		String receiptNo = this.getParsedString(2);
		return receiptNo;
	}

	@Override
	public String getAmount() {
		return this.getParsedString(3);
	}
}
