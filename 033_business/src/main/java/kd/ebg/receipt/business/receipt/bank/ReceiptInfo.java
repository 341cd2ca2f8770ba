/*
 * Holds one electronic receipt as plain strings, with a getter and a setter for each field, so
 * dates and amounts stay in the bank's text form and nothing here parses, checks or converts them.
 * The account, the counterparty, the amounts, the receipt's keys, the file it came in and the raw
 * record sit side by side, and which of them are filled depends on whoever sets them.
 */
package kd.ebg.receipt.business.receipt.bank;

/**
 * 一张电子回单的信息，所有字段均为文本
 */
public class ReceiptInfo {

    /**
     * 账号
     */
    private String accNo;

    /**
     * 户名
     */
    private String accName;

    /**
     * 开户行
     */
    private String bankName;

    /**
     * 交易日期 yyyyMMdd
     */
    private String transDate;

    /**
     * 回单编号
     */
    private String receiptNo;

    /**
     * 交易流水号
     */
    private String tranSerialNo;

    /**
     * 交易金额
     */
    private String amount;

    /**
     * 借方金额
     */
    private String debitAmount;

    /**
     * 贷方金额
     */
    private String creditAmount;

    /**
     * 币种
     */
    private String currency;

    /**
     * 对方账号
     */
    private String oppAccNo;

    /**
     * 对方户名
     */
    private String oppAccName;

    /**
     * 对方开户行
     */
    private String oppBankName;

    /**
     * 用途
     */
    private String useCn;

    /**
     * 电子回单验证码
     */
    private String ebillKey;

    /**
     * 回单校验码
     */
    private String validateCode;

    /**
     * 回单类型：0 报文，1 文件
     */
    private String fileFlag;

    /**
     * 回单文件名
     */
    private String fileName;

    /**
     * 回单文件上传后的文件名
     */
    private String uploadFileName;

    /**
     * 回单原始信息
     */
    private String json;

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

    /**
     * Returned exactly as set, because the yyyyMMdd form is not enforced here, so a caller that
     * parses it must handle other text or null.
     */
    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    /**
     * receiptNo and tranSerialNo are separate fields, and this class requires neither to be set or
     * unique.
     */
    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getTranSerialNo() {
        return tranSerialNo;
    }

    public void setTranSerialNo(String tranSerialNo) {
        this.tranSerialNo = tranSerialNo;
    }

    /**
     * Amount, debit amount and credit amount are separate fields, and nothing here derives one
     * from the others or keeps them consistent.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(String debitAmount) {
        this.debitAmount = debitAmount;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The counterparty fields match the account fields above and are just as much free text.
     */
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

    public String getUseCn() {
        return useCn;
    }

    public void setUseCn(String useCn) {
        this.useCn = useCn;
    }

    /**
     * ebillKey and validateCode are stored separately, and neither is computed or checked here.
     */
    public String getEbillKey() {
        return ebillKey;
    }

    public void setEbillKey(String ebillKey) {
        this.ebillKey = ebillKey;
    }

    public String getValidateCode() {
        return validateCode;
    }

    public void setValidateCode(String validateCode) {
        this.validateCode = validateCode;
    }

    /**
     * Returns the text code itself, so compare it as a string such as "1", not as a number.
     */
    public String getFileFlag() {
        return fileFlag;
    }

    public void setFileFlag(String fileFlag) {
        this.fileFlag = fileFlag;
    }

    /**
     * fileName and uploadFileName are independent fields, so setting one leaves the other
     * untouched.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUploadFileName() {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }

    /**
     * The raw receipt record is kept alongside the split-out fields, and nothing here keeps the
     * two in step.
     */
    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
