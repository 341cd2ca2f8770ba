/** Stand-in plumbing for the banks' TCP messages: how the bank stand-ins read one request off a connection. */
package stubs.banks.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The two framings the banks use: a length in a fixed head, or an end marker. */
public final class MessageFrames {

    private MessageFrames() {
    }

    /**
     * Reads a head of headSize bytes whose first lengthDigits characters (padded with spaces) give the byte length of
     * what follows, and returns what follows.
     */
    public static byte[] readLengthPrefixed(InputStream in, int headSize, int lengthDigits) throws IOException {
        String head = new String(in.readNBytes(headSize), StandardCharsets.US_ASCII);
        return in.readNBytes(Integer.parseInt(head.substring(0, lengthDigits).trim()));
    }

    /** The message that starts with the bytes already read, read up to and including its end bytes (or the stream's end). */
    public static byte[] readThrough(InputStream in, byte[] start, byte[] end) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(start);
        byte[] last = new byte[end.length];
        int filled = 0;
        for (byte b : start) {
            filled = push(last, filled, b);
        }
        int b;
        while (!(filled == end.length && Arrays.equals(last, end)) && (b = in.read()) >= 0) {
            bytes.write(b);
            filled = push(last, filled, (byte) b);
        }
        return bytes.toByteArray();
    }

    /** Appends a byte to the window of the last bytes read; returns how many it holds. */
    private static int push(byte[] last, int filled, byte b) {
        if (filled < last.length) {
            last[filled] = b;
            return filled + 1;
        }
        System.arraycopy(last, 1, last, 0, last.length - 1);
        last[last.length - 1] = b;
        return filled;
    }
}
