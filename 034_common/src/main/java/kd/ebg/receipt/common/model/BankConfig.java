/*
 * Carries one bank configuration entry: its composite key, value, display name and the input type
 * a form should use, which reads as text unless set otherwise.
 */
package kd.ebg.receipt.common.model;

public class BankConfig {
    private BankLoginConfigKey key;
    private String bankConfigValue;
    private String bankConfigName;
    private String inputType;
    /**
     * Returns this, so the call can chain straight after construction.
     */
    public BankConfig set2password(){
        this.inputType = "password";
        return this;

    }

    public String getInputType() {
        // The default is stored, not only returned, so later reads and serialization also see
        // text.
        if(this.inputType==null){
            this.inputType = "text";
        }
        return inputType;
    }

    public BankLoginConfigKey getKey() {
        return key;
    }

    public void setKey(BankLoginConfigKey key) {
        this.key = key;
    }

    public String getBankConfigValue() {
        return bankConfigValue;
    }

    public void setBankConfigValue(String bankConfigValue) {
        this.bankConfigValue = bankConfigValue;
    }

    public String getBankConfigName() {
        return bankConfigName;
    }

    public void setBankConfigName(String bankConfigName) {
        this.bankConfigName = bankConfigName;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }
}
