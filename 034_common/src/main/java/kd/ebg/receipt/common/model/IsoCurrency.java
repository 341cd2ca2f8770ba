/*
 * Holds a currency code and a name as plain strings, with no validation.
 */
package kd.ebg.receipt.common.model;

/**
 * ISO 币种：ISO 代码和币种名称。
 */
public class IsoCurrency {

    private String isoCode;
    private String currencyName;

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

}
