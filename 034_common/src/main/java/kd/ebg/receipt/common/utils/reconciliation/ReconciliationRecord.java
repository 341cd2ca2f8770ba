/*
 * Holds one transaction line of a reconciliation statement as a plain mutable bean: eighteen text
 * fields and one BigDecimal amount, each with a getter and setter that only read or assign the
 * field. Nothing is validated, parsed or defaulted, so every field stays null until its setter is
 * called. Whatever fills the record decides the format of each value, and whatever reads it must
 * handle nulls and parse any text it needs as a number or date.
 */
package kd.ebg.receipt.common.utils.reconciliation;

import java.math.BigDecimal;

/**
 * OFD 对账单中的一条交易记录。
 */
public class ReconciliationRecord {

    /**
     * Account number of the record as given by the caller; nothing here trims it or checks its
     * length.
     */
    private String accNo;
    private String oppAccNo;
    private String oppAccName;
    private String currency;
    /**
     * Date and time are kept apart as raw text rather than a date type, so comparing or sorting
     * records by time means parsing both fields in the format the filler used.
     */
    private String transDate;
    private String transTime;
    private String typesOfBusinessProducts;
    private String typeOfSourceDocument;
    private String numberOfSourceDocument;
    private String journalAccountOfBookkeeping;
    /**
     * The credit or debit mark of the transaction and the debit or credit side of the balance are
     * independent fields, and nothing here keeps them consistent with each other or with the
     * amount's sign.
     */
    private String identificationOfCreditOrDebit;
    private String debitOrCreditOfBalance;
    /**
     * The balance is text while the amount is a BigDecimal, so any arithmetic between them needs
     * the balance parsed first, and a blank or malformed balance fails only at that point.
     */
    private String accountBalance;
    private String transactionCode;
    private String bookkeeper;
    private String otherAccountingInformation;
    private String numberOfBankElectronicReceipt;
    private String note;
    /**
     * The only numeric field. A null here means it was never set, which is different from a zero
     * amount.
     */
    private BigDecimal transactionAmount;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getTypesOfBusinessProducts() {
        return typesOfBusinessProducts;
    }

    public void setTypesOfBusinessProducts(String typesOfBusinessProducts) {
        this.typesOfBusinessProducts = typesOfBusinessProducts;
    }

    public String getTypeOfSourceDocument() {
        return typeOfSourceDocument;
    }

    public void setTypeOfSourceDocument(String typeOfSourceDocument) {
        this.typeOfSourceDocument = typeOfSourceDocument;
    }

    public String getNumberOfSourceDocument() {
        return numberOfSourceDocument;
    }

    public void setNumberOfSourceDocument(String numberOfSourceDocument) {
        this.numberOfSourceDocument = numberOfSourceDocument;
    }

    public String getJournalAccountOfBookkeeping() {
        return journalAccountOfBookkeeping;
    }

    public void setJournalAccountOfBookkeeping(String journalAccountOfBookkeeping) {
        this.journalAccountOfBookkeeping = journalAccountOfBookkeeping;
    }

    public String getIdentificationOfCreditOrDebit() {
        return identificationOfCreditOrDebit;
    }

    public void setIdentificationOfCreditOrDebit(String identificationOfCreditOrDebit) {
        this.identificationOfCreditOrDebit = identificationOfCreditOrDebit;
    }

    public String getDebitOrCreditOfBalance() {
        return debitOrCreditOfBalance;
    }

    public void setDebitOrCreditOfBalance(String debitOrCreditOfBalance) {
        this.debitOrCreditOfBalance = debitOrCreditOfBalance;
    }

    public String getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(String accountBalance) {
        this.accountBalance = accountBalance;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public void setTransactionCode(String transactionCode) {
        this.transactionCode = transactionCode;
    }

    public String getBookkeeper() {
        return bookkeeper;
    }

    public void setBookkeeper(String bookkeeper) {
        this.bookkeeper = bookkeeper;
    }

    public String getOtherAccountingInformation() {
        return otherAccountingInformation;
    }

    public void setOtherAccountingInformation(String otherAccountingInformation) {
        this.otherAccountingInformation = otherAccountingInformation;
    }

    public String getNumberOfBankElectronicReceipt() {
        return numberOfBankElectronicReceipt;
    }

    public void setNumberOfBankElectronicReceipt(String numberOfBankElectronicReceipt) {
        this.numberOfBankElectronicReceipt = numberOfBankElectronicReceipt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Returns the stored instance itself; BigDecimal is immutable, so sharing it with callers
     * cannot change the record.
     */
    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    /**
     * Accepts null and negative values alike; any sign convention for debits and credits is left
     * to the code that fills the record.
     */
    public void setTransactionAmount(BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

}
