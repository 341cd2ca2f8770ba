/*
 * Three string parts are set one at a time, with no getters and no equals or hashCode declared
 * here, so two keys compare by identity.
 */
package kd.ebg.receipt.common.model;

/**
 * 银行接口路由的键：客户、银行版本和接口名。
 */
public class BankInterfaceRouteKey {

    private String customID;
    private String bankVersionID;
    private String interfaceName;

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

}
