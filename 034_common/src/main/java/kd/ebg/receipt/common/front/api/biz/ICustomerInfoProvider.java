/*
 * One lookup returns CustomerInfo, whose public key verifies that customer's request signatures.
 */
package kd.ebg.receipt.common.front.api.biz;

import kd.ebg.receipt.common.front.api.domain.CustomerInfo;

/**
 * 按客户ID提供客户认证信息（公钥等）。
 */
public interface ICustomerInfoProvider {

    CustomerInfo getCustomerInfoByID(String customerID);
}
