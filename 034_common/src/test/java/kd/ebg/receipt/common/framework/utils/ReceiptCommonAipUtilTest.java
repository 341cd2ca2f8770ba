/*
 * Pins how fixAccNoTo15Or19 normalises account numbers: trimming first, then 19 digits kept, 21
 * digits losing the first two, other lengths keeping the last fifteen, shorter input left
 * unchanged, and null passed through.
 */
package kd.ebg.receipt.common.framework.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ReceiptCommonAipUtilTest {

    @Test
    void nineteenDigitsStayAfterTrimming() {
        assertEquals("6228480012345678901", ReceiptCommonAipUtil.fixAccNoTo15Or19(" 6228480012345678901 "));
    }

    @Test
    void twentyOneDigitsLoseTheirFirstTwo() {
        assertEquals("6228480012345678901", ReceiptCommonAipUtil.fixAccNoTo15Or19("126228480012345678901"));
    }

    @Test
    void otherLengthsKeepTheLastFifteen() {
        // Twenty digits: dropping the first five, "62284", leaves the fifteen "800123456789012".
        assertEquals("800123456789012", ReceiptCommonAipUtil.fixAccNoTo15Or19("62284800123456789012"));
        // Eleven digits is under fifteen, so the value comes back unchanged.
        assertEquals("12345678901", ReceiptCommonAipUtil.fixAccNoTo15Or19("12345678901"));
        assertNull(ReceiptCommonAipUtil.fixAccNoTo15Or19(null));
    }
}
