/*
 * A mutable record of one transaction line: own account, counterparty, amounts, balance, bank
 * reference numbers and time. It has getters and setters only, and every field starts null,
 * including the amounts and serialNo, because all are object types. No equals or hashCode is
 * declared, so two instances with the same values are still different keys in a map or set.
 */
package kd.ebg.receipt.common.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * 交易明细。
 */
public class DetailInfo {

    private String id;
    /**
     * The own account's number, name, bank and currency. The opp fields below hold the same data
     * for the counterparty.
     */
    private String accNo;
    private String accName;
    private String bankName;
    private String currency;
    private String oppAccNo;
    private String oppAccName;
    private String oppBankName;
    private String explanation;
    private String useCN;
    private String kdFlag;
    /**
     * Reference numbers from the bank are kept as strings, so leading zeros and letters survive.
     * None of them is checked or parsed here.
     */
    private String receiptNo;
    private String payBankDetailSeqID;
    private String bizRefNo;
    private String vouhNo;
    private String transType;
    private String uniqueSeq;
    private String reversed1;
    /**
     * Raw text stored as given. Nothing here parses it or keeps it in step with the other fields.
     */
    private String json;
    /**
     * Debit and credit are separate fields, not one signed amount. Nothing here requires that only
     * one is set or that either is non-negative.
     */
    private BigDecimal debitAmount;
    private BigDecimal creditAmount;
    /**
     * BigDecimal keeps the scale it was given, so 1.5 and 1.50 are equal by compareTo but not by
     * equals.
     */
    private BigDecimal balance;
    /**
     * transDate holds only the day and transTime holds the full moment. They are set separately,
     * and nothing here keeps them on the same day.
     */
    private LocalDate transDate;
    private LocalDateTime transTime;
    /**
     * Integer rather than int, so an unset serial number is null, and unboxing it then throws
     * NullPointerException.
     */
    private Integer serialNo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOppAccNo() {
        return oppAccNo;
    }

    public void setOppAccNo(String oppAccNo) {
        this.oppAccNo = oppAccNo;
    }

    public String getOppAccName() {
        return oppAccName;
    }

    public void setOppAccName(String oppAccName) {
        this.oppAccName = oppAccName;
    }

    public String getOppBankName() {
        return oppBankName;
    }

    public void setOppBankName(String oppBankName) {
        this.oppBankName = oppBankName;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getUseCN() {
        return useCN;
    }

    public void setUseCN(String useCN) {
        this.useCN = useCN;
    }

    public String getKdFlag() {
        return kdFlag;
    }

    public void setKdFlag(String kdFlag) {
        this.kdFlag = kdFlag;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getPayBankDetailSeqID() {
        return payBankDetailSeqID;
    }

    public void setPayBankDetailSeqID(String payBankDetailSeqID) {
        this.payBankDetailSeqID = payBankDetailSeqID;
    }

    public String getBizRefNo() {
        return bizRefNo;
    }

    public void setBizRefNo(String bizRefNo) {
        this.bizRefNo = bizRefNo;
    }

    public String getVouhNo() {
        return vouhNo;
    }

    public void setVouhNo(String vouhNo) {
        this.vouhNo = vouhNo;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getUniqueSeq() {
        return uniqueSeq;
    }

    public void setUniqueSeq(String uniqueSeq) {
        this.uniqueSeq = uniqueSeq;
    }

    public String getReversed1() {
        return reversed1;
    }

    public void setReversed1(String reversed1) {
        this.reversed1 = reversed1;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public LocalDateTime getTransTime() {
        return transTime;
    }

    public void setTransTime(LocalDateTime transTime) {
        this.transTime = transTime;
    }

    public Integer getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(Integer serialNo) {
        this.serialNo = serialNo;
    }

}
