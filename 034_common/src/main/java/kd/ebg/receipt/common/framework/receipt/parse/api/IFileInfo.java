/*
 * Implemented by AbstractFileParser; FileParserRegister keys parsers by getBankVersion and
 * registers only subclasses of that class.
 */
package kd.ebg.receipt.common.framework.receipt.parse.api;

import java.time.LocalDate;

/**
 * 从银行回单文件名解析出的信息。某项返回 "e"（CosmicConstants.MATCH_EMPTY）表示该银行无法解析此项。
 */
public interface IFileInfo {

    String getAccNo();

    LocalDate getDate();

    String getReceiptNo();

    String getOppAccNo();

    String getAmount();

    String getCdFlag();

    String getBankVersion();
}
