package kd.ebg.receipt.common.model;

/**
 * 银行接口路由。
 */
public class BankInterfaceRoute {
}
