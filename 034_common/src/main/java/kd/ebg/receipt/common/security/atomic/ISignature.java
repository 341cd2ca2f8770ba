package kd.ebg.receipt.common.security.atomic;

/**
 * 签名与验签：sign 返回 base64 签名值，verify 校验 base64 签名值。
 */
public interface ISignature {

    /**
     * Implementations here build a new Signature on every call, so one instance can be shared
     * between threads.
     */
    String sign(byte[] data);

    /**
     * RSAEBSignature returns false, not an exception, when the signature does not match or cannot
     * be parsed.
     */
    boolean verify(String signData, byte[] data);
}
