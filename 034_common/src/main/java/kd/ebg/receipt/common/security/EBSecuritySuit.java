package kd.ebg.receipt.common.security;

import kd.ebg.receipt.common.security.atomic.ISignature;
import kd.ebg.receipt.common.security.impl.EBSecurityFactory;

/**
 * The key pair of one exchange: the other side's public key verifies what it signed, with the
 * signature algorithm it named.
 */
public class EBSecuritySuit {

    private final ISignature signature;

    public EBSecuritySuit(byte[] publicKey, byte[] privateKey, String signAlgorithm) {
        // The factory takes the private key before the public key, the reverse of this
        // constructor's parameter order; swapping them here would pair the wrong keys.
        this.signature = EBSecurityFactory.INSTANCE.getEBSignature(signAlgorithm, privateKey, publicKey);
    }

    public boolean verify(String signData, byte[] data) {
        return signature.verify(signData, data);
    }
}
