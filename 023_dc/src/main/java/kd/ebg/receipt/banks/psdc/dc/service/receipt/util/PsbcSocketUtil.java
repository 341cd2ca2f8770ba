package kd.ebg.receipt.banks.psdc.dc.service.receipt.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads PSBC reply frames: a head of headLength characters, of which the first 5 are the GBK byte
 * length of the content (left-padded with 0) and the 6th tells whether a further frame follows
 * ("1") or not ("0"), then the content.
 */
public class PsbcSocketUtil {

    private static final int LENGTH_DIGITS = 5;

    /**
     * The content of the reply (of all its frames when the bank splits it), without the heads.
     */
    public static byte[] readTcpByte(InputStream in, String headLength, String charset) throws IOException {
        // The head size arrives as text; surrounding spaces are trimmed, and a non-numeric value
        // throws NumberFormatException.
        int headSize = Integer.parseInt(headLength.trim());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        boolean more;
        do {
            // The head is decoded with the given charset before it is sliced by character
            // position.
            String head = new String(readFully(in, headSize), charset);
            // The length counts content bytes. For example, head "001230" gives 123 bytes, and its
            // flag '0' marks it as the last frame.
            int length = Integer.parseInt(head.substring(0, LENGTH_DIGITS).trim());
            // A head of only 5 characters has no flag and counts as the last frame.
            more = head.length() > LENGTH_DIGITS && head.charAt(LENGTH_DIGITS) == '1';
            content.write(readFully(in, length));
        } while (more);
        return content.toByteArray();
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        // A single read may return fewer bytes than asked for, so this loops until length is
        // reached. End of stream before then throws EOFException.
        while (read < length) {
            int count = in.read(bytes, read, length - read);
            if (count < 0) {
                throw new EOFException("expected " + length + " bytes, got " + read);
            }
            read += count;
        }
        return bytes;
    }
}
