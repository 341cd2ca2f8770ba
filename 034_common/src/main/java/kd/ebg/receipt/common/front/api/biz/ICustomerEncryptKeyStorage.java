/*
 * Keys are stored and looked up by token as byte arrays.
 */
package kd.ebg.receipt.common.front.api.biz;

/**
 * 按令牌保存和读取客户的解密密钥。
 */
public interface ICustomerEncryptKeyStorage {

    void storeDecryptKey(String token, byte[] key);

    byte[] getDecryptKey(String token);
}
