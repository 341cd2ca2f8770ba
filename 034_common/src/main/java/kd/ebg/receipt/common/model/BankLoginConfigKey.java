/*
 * JPA embeddable composite key for a bank login configuration value, made of bank version id,
 * customer id, bank login id and config id. @Embeddable lets an owning entity map these four
 * fields inside its own table, and Serializable matches what JPA expects of key classes.
 */
package kd.ebg.receipt.common.model;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class BankLoginConfigKey implements Serializable{

    private String bankVersionId;
    private String customID;
    private String bankLoginId;
    private String bankConfigId;

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getBankConfigId() {
        return bankConfigId;
    }

    public void setBankConfigId(String bankConfigId) {
        this.bankConfigId = bankConfigId;
    }
}
