package kd.ebg.receipt.common.security.atomic;

/**
 * 加解密：encrypt 返回 base64 密文，decrypt 接收 base64 密文。
 */
public interface IEncrypt {

    /**
     * Implementations here build a new Cipher per call, so one instance can be shared between
     * threads; JCA failures come back as SecurityUnhandleException.
     */
    String encrypt(byte[] data);

    /**
     * A string that is not Base64 fails in the decoder with IllegalArgumentException before any
     * cipher runs.
     */
    byte[] decrypt(String data);
}
