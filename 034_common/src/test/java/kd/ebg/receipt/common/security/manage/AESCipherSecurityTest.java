/*
 * Tests AESCipherSecurity in two modes. Stored values are encrypted with a pass phrase read from a
 * system property, carry a "|1" version suffix, and decrypt back. Text without a suffix is read as
 * version 0 with its data unchanged. Separately, encryptAES and decryptAES round-trip a body with
 * a key the caller supplies.
 */
package kd.ebg.receipt.common.security.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AESCipherSecurityTest {

    private final AESCipherSecurity security = new AESCipherSecurity();

    @Test
    void storedValuesCarryAVersionAndLegacyValuesAreVersionZero() {
        // A JVM-wide system property that stays set after this test, so later tests in the same
        // JVM see the same pass phrase.
        System.setProperty(AESCipherSecurity.CIPHER_PD_PROPERTY, "test pass phrase");
        String stored = security.encrypt("ftp-password");

        // The suffix marks cipher version 1, which getCipherInfo reports below.
        assertTrue(stored.endsWith("|1"));
        assertEquals(1, security.getCipherInfo(stored).getCipherVersion());
        assertEquals("ftp-password", security.decrypt(stored));

        // With no version suffix, the text counts as version 0 and its cipher data is the input
        // unchanged.
        CipherInfo legacy = security.getCipherInfo("bGVnYWN5");
        assertEquals(0, legacy.getCipherVersion());
        assertEquals("bGVnYWN5", legacy.getCipherData());
    }

    @Test
    void sessionKeyAesAsForVersionedClients() {
        // A key of sixteen characters.
        String key = "0123456789abcdef";
        String cipherText = security.encryptAES("{\"responseCode\":\"0\"}", key);

        assertNotEquals("{\"responseCode\":\"0\"}", cipherText);
        assertEquals("{\"responseCode\":\"0\"}", security.decryptAES(cipherText, key));
    }
}
