/*
 * A Serializable holder for one bank account, with getters and setters and no other logic, where
 * every field starts null. bankVersionId and bankLoginId tie the account to a bank version and
 * login, and customID ties it to its customer.
 */
package kd.ebg.receipt.common.model;

import java.io.Serializable;

/**
 * 银行账户：账号、户名、开户行、所属银行版本与银行登录、客户、币种、地区等；hasReceipt 表示该账户是否下载回单。
 */
public class BankAcnt implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after the class is rebuilt. Changing it
     * makes reading older serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String accNo;
    private String accName;
    private String accDept;
    private String bankName;
    private String bankShortName;
    private String bankAddress;
    /**
     * Kept as String IDs, and no lookup or validation happens here.
     */
    private String bankVersionId;
    private String bankLoginId;
    private String customID;
    /**
     * Stored as given, with no check here against a list of currency codes.
     */
    private String currency;
    private String areaCode;
    /**
     * Location parts are free text, and nothing here checks that country, province and city agree.
     */
    private String country;
    private String province;
    private String city;
    private String swiftCode;
    /**
     * Boolean rather than boolean, so null means not set and is distinct from false. Unboxing a
     * null getHasReceipt() into a boolean throws NullPointerException.
     */
    private Boolean hasReceipt;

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

    public String getAccDept() {
        return accDept;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankShortName() {
        return bankShortName;
    }

    public void setBankShortName(String bankShortName) {
        this.bankShortName = bankShortName;
    }

    public String getBankAddress() {
        return bankAddress;
    }

    public void setBankAddress(String bankAddress) {
        this.bankAddress = bankAddress;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSwiftCode() {
        return swiftCode;
    }

    public Boolean getHasReceipt() {
        return hasReceipt;
    }

    public void setHasReceipt(Boolean hasReceipt) {
        this.hasReceipt = hasReceipt;
    }

}
