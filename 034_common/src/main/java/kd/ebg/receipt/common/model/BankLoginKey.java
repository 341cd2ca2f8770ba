/*
 * Serializable pair of bank login id and customer id that identifies one BankLogin; both parts are
 * needed to pick a login.
 */
package kd.ebg.receipt.common.model;

import java.io.Serializable;

public class BankLoginKey implements Serializable {
    private String bankLoginId;
    private String customId;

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
}
