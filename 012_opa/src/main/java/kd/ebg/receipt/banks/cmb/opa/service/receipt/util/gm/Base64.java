package kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text of keys, signatures and cipher texts exchanged with the bank (standard alphabet, padded); decoding
 * ignores line breaks and other whitespace.
 */
public class Base64 {

    public static String encode(byte[] data) {
        // Encoded without line breaks.
        return new String(java.util.Base64.getEncoder().encode(data), StandardCharsets.US_ASCII);
    }

    public static byte[] decode(String data) {
        // The MIME decoder skips characters outside the alphabet, such as CR and LF.
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
