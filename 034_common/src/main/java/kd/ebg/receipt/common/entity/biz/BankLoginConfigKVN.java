/*
 * Login configuration entry that adds a name string to the inherited id and value.
 */
package kd.ebg.receipt.common.entity.biz;

public class BankLoginConfigKVN extends BankLoginConfigKV {

    private String bankConfigName;

    public String getBankConfigName() {
        return bankConfigName;
    }

    public void setBankConfigName(String bankConfigName) {
        this.bankConfigName = bankConfigName;
    }
}
