package kd.ebg.receipt.common.security.impl;

import java.util.Arrays;

/**
 * Raw RSA (RSA/ECB/NoPadding). Decryption gives a whole modulus-sized block, so the leading zero
 * bytes are stripped to return the message.
 */
public class RSANoPaddingEncrypt extends RSAEBEncrypt {

    public RSANoPaddingEncrypt(byte[] privateKey, byte[] publicKey) {
        super(privateKey, publicKey, "RSA/ECB/NoPadding");
    }

    @Override
    public byte[] decrypt(String data) {
        // With a 2048-bit key the block is 256 bytes. Message "AB" comes back as 254 zero bytes
        // then 2 bytes, and 2 bytes are returned.
        byte[] block = super.decrypt(data);
        int start = 0;
        // A message that itself begins with zero bytes comes back without them.
        while (start < block.length && block[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(block, start, block.length);
    }
}
