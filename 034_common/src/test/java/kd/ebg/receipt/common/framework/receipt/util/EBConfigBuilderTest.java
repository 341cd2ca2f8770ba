/*
 * Checks that EBConfigBuilder fills a BankFtpProperties from the bank login config table. Rows are
 * matched by login number, tenant and config key. The setup adds four rows for LOGIN1 of the test
 * tenant, plus two decoys that set ftp_user_name: one under another tenant and one under another
 * login. A login with no rows at all shows which properties fall back to declared defaults and
 * which stay unset.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ebg.receipt.common.HostTestDatabase;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;

class EBConfigBuilderTest {

    @BeforeEach
    void freshDatabase() {
        HostTestDatabase.fresh();
        HostTestDatabase.seedBankLoginAndAccount();
        HostTestDatabase.sql(config(7001, "LOGIN1", HostTestDatabase.TENANT, "bank_ftp_ip", "127.0.0.1"),
                config(7002, "LOGIN1", HostTestDatabase.TENANT, "bank_ftp_port", "2222"),
                config(7003, "LOGIN1", HostTestDatabase.TENANT, "ftp_path", "/receipts"),
                config(7004, "LOGIN1", HostTestDatabase.TENANT, "receipt_achieve_way", "sftp"),
                config(7005, "LOGIN1", "tenant_b", "ftp_user_name", "someone_else"),
                config(7006, "LOGIN2", HostTestDatabase.TENANT, "ftp_user_name", "other_login"));
    }

    @Test
    void storedValuesOfTheBankLoginFillTheConfig() {
        BankFtpProperties properties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, "LOGIN1");

        assertEquals("sftp", properties.getReceiptAchieveWay());
        assertEquals("127.0.0.1", properties.getBankFtpIP());
        // The port is stored as the text "2222" and comes back as an int, so the builder converts
        // values to the property's type.
        assertEquals(2222, properties.getBankFtpPort());
        assertEquals("/receipts", properties.getFtpPath());
        // other tenants' and other logins' rows are not read; absent keys without a default stay unset
        assertNull(properties.getUserName());
        assertNull(properties.getCertPath());
        // Stays "false" as a string even with rows present, because no row sets this key.
        assertEquals("false", properties.isSupportTodayReceipt());
    }

    @Test
    void absentValuesTakeTheDeclaredDefaults() {
        // LOGIN9 has no config rows, so every property comes from its declaration.
        BankFtpProperties properties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, "LOGIN9");

        assertEquals("bank_login", properties.getReceiptAchieveWay());
        assertEquals("false", properties.isSupportTodayReceipt());
        assertNull(properties.getBankFtpIP());
        // An int property with no declared default keeps Java's 0.
        assertEquals(0, properties.getBankFtpPort());
    }

    /**
     * Fills both fname and fbank_config_id with the key. The values are spliced in as SQL
     * literals, so test values must not contain a single quote.
     */
    private static String config(long id, String bankLogin, String tenant, String key, String value) {
        return "INSERT INTO t_aqap_bank_login_config (fid, fnumber, fname, fbank_config_id, fbank_config_value,"
                + " fbank_version_id, fnullable, freadonly, fcustom_id) VALUES (" + id + ", '" + bankLogin + "', '" + key
                + "', '" + key + "', '" + value + "', 'CMB_DC', TRUE, FALSE, '" + tenant + "')";
    }
}
