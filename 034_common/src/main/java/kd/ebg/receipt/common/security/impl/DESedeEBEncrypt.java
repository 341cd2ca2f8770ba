package kd.ebg.receipt.common.security.impl;

/**
 * DESede with a shared secret key (DESede/ECB/PKCS5Padding, the first 24 key bytes are used); cipher text is Base64.
 */
public class DESedeEBEncrypt extends DESEBEncrypt {

    public DESedeEBEncrypt(byte[] privateKey, byte[] publicKey) {
        // A key shorter than 24 bytes makes this constructor throw SecurityUnhandleException.
        super("DESede", privateKey, publicKey);
    }
}
