/*
 * One key/value entry of a bank login configuration, kept as two plain strings with no checks.
 * BankLoginConfigKVN extends it with a name.
 */
package kd.ebg.receipt.common.entity.biz;

import java.io.Serializable;

public class BankLoginConfigKV implements Serializable {
    //登录配置中的key值id
    private String bankConfigID;
    //登录配置中value值
    private String bankConfigValue;

    public String getBankConfigID() {
        return bankConfigID;
    }

    public void setBankConfigID(String bankConfigID) {
        this.bankConfigID = bankConfigID;
    }

    public String getBankConfigValue() {
        return bankConfigValue;
    }

    public void setBankConfigValue(String bankConfigValue) {
        this.bankConfigValue = bankConfigValue;
    }
}
