/*
 * Describes one bank login of a customer, identified by a BankLoginKey of login id and customer
 * id. It also holds the bank version and bank it belongs to, a display name, a count and an
 * enabled flag.
 */
package kd.ebg.receipt.common.model;

public class BankLogin {
    private BankLoginKey key;
    private String bankVersionId;
    private String bankVersionName;
    private String bankName;
    /**
     * Boxed, so an unset count reads as null rather than zero.
     */
    private Integer bankLoginCount;
    private String bankLoginName;
    /**
     * Primitive, so a login whose flag was never set reads as disabled.
     */
    private boolean enable;

    public BankLoginKey getKey() {
        return key;
    }

    public void setKey(BankLoginKey key) {
        this.key = key;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getBankVersionName() {
        return bankVersionName;
    }

    public void setBankVersionName(String bankVersionName) {
        this.bankVersionName = bankVersionName;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public Integer getBankLoginCount() {
        return bankLoginCount;
    }

    public void setBankLoginCount(Integer bankLoginCount) {
        this.bankLoginCount = bankLoginCount;
    }

    public String getBankLoginName() {
        return bankLoginName;
    }

    public void setBankLoginName(String bankLoginName) {
        this.bankLoginName = bankLoginName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
