/*
 * Generates unique serial numbers in several fixed formats. genSequence packs time, data-center
 * ID, worker ID and a per-millisecond counter into one long. The fixed-length variants each hold
 * their own synchronized slot-and-counter state.
 */
package kd.ebg.receipt.common.core.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.common.core.properties.EBServiceProperties;

/**
 * 流水号生成器，各方法每次调用都返回新值。
 * <ul>
 * <li>genSequence：雪花算法的长整数（时间戳 + 数据中心号 + 机器号 + 毫秒内序号）的十进制串，
 * 数据中心号和机器号取 EBServiceProperties 的 dataCenterID/workerID，跨节点唯一。</li>
 * <li>gen18/gen16/gen14/gen8Sequence：定长纯数字，时间前缀加时间单位内的序号，
 * 序号用完时等到下一个时间单位，同一进程内不重复。</li>
 * <li>gen16NumSequence：16 位数字，前 3 位是毫秒内序号，后 13 位是毫秒时间戳，
 * 同一毫秒内的两次调用前 3 位也不同。</li>
 * </ul>
 */
public class Sequence {

    private static final long EPOCH = 1577808000000L; // 2020-01-01 00:00:00 +08:00

    /**
     * Layout from low to high bits: 12 bits of sequence, 5 bits of worker ID, 5 bits of
     * data-center ID, then the milliseconds since EPOCH.
     */
    private static final long WORKER_ID_BITS = 5L;
    private static final long DATA_CENTER_ID_BITS = 5L;
    private static final long SEQUENCE_BITS = 12L;
    /**
     * ~(-1L << 5) is 31, so a worker ID of 33 is masked to 1.
     */
    private static final long MAX_WORKER_ID = ~(-1L << WORKER_ID_BITS);
    private static final long MAX_DATA_CENTER_ID = ~(-1L << DATA_CENTER_ID_BITS);
    /**
     * 4095, so at most 4096 IDs per millisecond.
     */
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);
    private static final long WORKER_ID_SHIFT = SEQUENCE_BITS;
    private static final long DATA_CENTER_ID_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS;
    /**
     * 12 + 5 + 5 = 22, so the time part starts at bit 22.
     */
    private static final long TIMESTAMP_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS + DATA_CENTER_ID_BITS;

    /**
     * Shared by all callers of nextId and guarded by its synchronized modifier.
     */
    private static long lastTimestamp = -1L;
    private static long sequence = 0L;

    /**
     * 15 time digits plus a 3-digit counter per millisecond give 18 digits.
     */
    private static final FixedLengthSequence SEQ_18 = new FixedLengthSequence("yyMMddHHmmssSSS", 1L, 3);
    /**
     * 12 time digits plus a 4-digit counter per second give 16 digits, up to 10000 per second.
     */
    private static final FixedLengthSequence SEQ_16 = new FixedLengthSequence("yyMMddHHmmss", 1000L, 4);
    /**
     * 12 plus 2 digits, so at most 100 values per second before waiting.
     */
    private static final FixedLengthSequence SEQ_14 = new FixedLengthSequence("yyMMddHHmmss", 1000L, 2);
    /**
     * 6 plus 2 digits. The prefix has no date, so values repeat on the following day.
     */
    private static final FixedLengthSequence SEQ_8 = new FixedLengthSequence("HHmmss", 1000L, 2);
    /**
     * A null pattern selects the counter-first layout with a 13-digit millisecond value after it.
     */
    private static final FixedLengthSequence SEQ_16_NUM = new FixedLengthSequence(null, 1L, 3);

    public static String genSequence() {
        return String.valueOf(nextId());
    }

    public static String gen18Sequence() {
        return SEQ_18.next();
    }

    public static String gen16Sequence() {
        return SEQ_16.next();
    }

    public static String gen14Sequence() {
        return SEQ_14.next();
    }

    public static String gen8Sequence() {
        return SEQ_8.next();
    }

    public static String gen16NumSequence() {
        return SEQ_16_NUM.next();
    }

    private static synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        if (timestamp < lastTimestamp) {
            // 时钟回拨时沿用上次的时间戳继续递增序号，保证不重复
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            // At 4095 the increment wraps to 0, meaning this millisecond is used up. The loop then
            // waits for the next one.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                timestamp = waitUntilAfter(lastTimestamp, 1L);
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // Example: a value of 1 ms past EPOCH, data center 1, worker 2 and sequence 3 gives
        // (1<<22) | (1<<17) | (2<<12) | 3 = 4202499.
        return ((timestamp - EPOCH) << TIMESTAMP_SHIFT)
                | ((getDataCenterID() & MAX_DATA_CENTER_ID) << DATA_CENTER_ID_SHIFT)
                | ((getWorkerID() & MAX_WORKER_ID) << WORKER_ID_SHIFT)
                | sequence;
    }

    private static long getWorkerID() {
        EBServiceProperties properties = EBServiceProperties.getInstance();
        // Falls back to 0 when the properties are not available yet.
        return properties == null ? 0L : properties.getWorkerID();
    }

    private static long getDataCenterID() {
        EBServiceProperties properties = EBServiceProperties.getInstance();
        return properties == null ? 0L : properties.getDataCenterID();
    }

    /**
     * 等到 unit 毫秒为单位的时间片超过 last 为止，返回新时间片的起点（毫秒）。
     */
    private static long waitUntilAfter(long last, long unit) {
        long now = System.currentTimeMillis();
        // Compares slot numbers, not raw milliseconds. With unit 1000 and last at 5000, any time
        // from 5000 to 5999 keeps waiting.
        while (now / unit <= last / unit) {
            Thread.yield();
            now = System.currentTimeMillis();
        }
        return now;
    }

    /**
     * 定长数字流水：pattern 格式化的时间（以 unit 毫秒为一个时间片）加 seqDigits 位片内序号；
     * pattern 为 null 时序号在前、13 位毫秒时间戳在后。
     */
    private static final class FixedLengthSequence {
        private final DateTimeFormatter formatter;
        private final long unit;
        private final int seqDigits;
        private final long maxSeq;
        private long lastSlot = -1L;
        private long seq = 0L;

        FixedLengthSequence(String pattern, long unit, int seqDigits) {
            // The system zone decides the wall-clock digits of the prefix.
            this.formatter = pattern == null ? null : DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault());
            this.unit = unit;
            this.seqDigits = seqDigits;
            long max = 1L;
            // maxSeq is 10^seqDigits, so 3 digits allow counters 0 to 999.
            for (int i = 0; i < seqDigits; i++) {
                max *= 10L;
            }
            this.maxSeq = max;
        }

        synchronized String next() {
            long now = System.currentTimeMillis();
            long slot = now / unit;
            // If the clock moves back, the previous slot is reused and the counter keeps rising
            // instead of restarting at 0.
            if (slot < lastSlot) {
                slot = lastSlot;
            }
            if (slot == lastSlot) {
                seq++;
                if (seq >= maxSeq) {
                    // The returned time is divided by unit again below, so only its slot number
                    // matters.
                    now = waitUntilAfter(lastSlot * unit, unit);
                    slot = now / unit;
                    seq = 0L;
                }
            } else {
                seq = 0L;
            }
            lastSlot = slot;
            // For example, "%04d" turns 7 into "0007".
            String seqStr = String.format("%0" + seqDigits + "d", seq);
            if (formatter == null) {
                // With unit 1, slot * unit is the current millisecond, and %013d pads it to 13
                // digits. For example, counter 5 gives "005" followed by the time.
                return seqStr + String.format("%013d", slot * unit);
            }
            // The prefix shows the start of the slot, so every value in the same second shares the
            // same prefix.
            return formatter.format(Instant.ofEpochMilli(slot * unit)) + seqStr;
        }
    }
}
