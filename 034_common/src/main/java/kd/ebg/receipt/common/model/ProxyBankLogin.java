/*
 * Plain data holder that links a bank login id and customer id to a bank version and bank name,
 * with the LocalDateTime of insertion. Unlike BankLogin it keeps the login and customer ids as
 * separate fields rather than a key object, and it has no count or enabled flag.
 */
package kd.ebg.receipt.common.model;

import java.time.LocalDateTime;

public class ProxyBankLogin {

    private String bankLoginId;
    private String customId;
    private LocalDateTime insertTime;
    private String bankVersionId;
    private String bankName;

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public LocalDateTime getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(LocalDateTime insertTime) {
        this.insertTime = insertTime;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }
}
