/*
 * Maps a key of ISO code, bank version id and customer id to the code one bank uses for that
 * currency.
 */
package kd.ebg.receipt.common.model;

public class BankCurrency {

    private BankCurrencyKey key;
    private String bankCurrency;

    public BankCurrencyKey getKey() {
        return key;
    }

    public void setKey(BankCurrencyKey key) {
        this.key = key;
    }

    public String getBankCurrency() {
        return bankCurrency;
    }

    public void setBankCurrency(String bankCurrency) {
        this.bankCurrency = bankCurrency;
    }

}
