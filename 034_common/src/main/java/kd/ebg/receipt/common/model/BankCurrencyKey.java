/*
 * Composite identifier for a bank currency mapping: the ISO currency code, the bank version id and
 * the customer id together pick one BankCurrency. It is Serializable, so whole keys can pass
 * through Java serialization.
 */
package kd.ebg.receipt.common.model;

import java.io.Serializable;

public class BankCurrencyKey implements Serializable {

    private String isoCode;
    private String bankVersionId;
    private String customID;

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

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
}
