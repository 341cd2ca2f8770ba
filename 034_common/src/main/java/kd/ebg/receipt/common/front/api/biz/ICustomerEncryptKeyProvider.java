/*
 * A single method maps a request's key field to raw key bytes.
 */
package kd.ebg.receipt.common.front.api.biz;

/**
 * 由请求中的加密密钥字段得到会话密钥。
 */
public interface ICustomerEncryptKeyProvider {

    byte[] getEncryptKey(String encryptKeyField);
}
