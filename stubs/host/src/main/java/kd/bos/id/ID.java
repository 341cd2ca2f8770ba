/** Stand-in for the host platform's id generator: unique, increasing, time-based long ids (and their text form). */
package kd.bos.id;

public class ID {

    private static long last;

    public static synchronized long genLongId() {
        // milliseconds shifted left by 12 bits leave room for 4096 ids per millisecond without repeating across runs
        last = Math.max(System.currentTimeMillis() << 12, last + 1);
        return last;
    }

    public static String genStringId() {
        return Long.toString(genLongId());
    }
}
