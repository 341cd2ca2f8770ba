/*
 * Declares three getters describing a bank service: its developer, business code and business
 * description.
 */
package kd.ebg.receipt.common.framework.atomic;

public interface IBankServiceDesc {
    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
