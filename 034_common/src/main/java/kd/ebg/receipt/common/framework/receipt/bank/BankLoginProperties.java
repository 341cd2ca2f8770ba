/*
 * Filled by EBConfigBuilder from the bank login's stored values.
 */
package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;

/**
 * 银行登录的前置机地址配置。
 */
public class BankLoginProperties {

    @EBConfigMark(name = "ip")
    private String ip;
    /**
     * Read under the key "exchangePort"; a non-numeric value leaves the field at 0.
     */
    @EBConfigMark(name = "exchangePort")
    private int port;

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

}
