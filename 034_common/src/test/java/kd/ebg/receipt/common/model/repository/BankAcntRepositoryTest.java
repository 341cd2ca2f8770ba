/*
 * Checks that BankAcntRepository.findByAccNoAndCustomID builds a BankAcnt from the seeded account
 * row. The login number, bank version number and currency code come from the rows that row
 * references. The area code comes from an object-properties row keyed by the account number. An
 * unknown account number gives null.
 */
package kd.ebg.receipt.common.model.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ebg.receipt.common.HostTestDatabase;
import kd.ebg.receipt.common.model.BankAcnt;

class BankAcntRepositoryTest {

    private final BankAcntRepository repository = new BankAcntRepository();

    @BeforeEach
    void freshDatabase() {
        HostTestDatabase.fresh();
        HostTestDatabase.seedBankLoginAndAccount();
        HostTestDatabase.sql("INSERT INTO t_aqap_object_properties (fid, fattr_key, fattr_value, fobject_id, fobject_name, fcustom_id)"
                + " VALUES (5001, 'bank_area_code', '0755', '6222000011112222', 'BANK_BUSINESS', '" + HostTestDatabase.TENANT + "')");
        // The repository reads the area code through this collaborator, which the test must fill
        // in by hand before any lookup.
        repository.objectPropertiesRepository = new ObjectPropertiesRepository();
    }

    @Test
    void loginAndBankVersionComeFromTheReferencedRows() {
        BankAcnt acnt = repository.findByAccNoAndCustomID("6222000011112222", HostTestDatabase.TENANT);

        assertEquals("6222000011112222", acnt.getAccNo());
        assertEquals("Head office", acnt.getAccName());
        assertEquals("LOGIN1", acnt.getBankLoginId());
        assertEquals("CMB_DC", acnt.getBankVersionId());
        assertEquals("CNY", acnt.getCurrency());
        // Comes from the object-properties row whose fobject_id is the account number and whose
        // key is bank_area_code.
        assertEquals("0755", acnt.getAreaCode());
        assertEquals("Guangdong", acnt.getProvince());
        assertEquals("Shenzhen", acnt.getCity());
        assertEquals(HostTestDatabase.TENANT, acnt.getCustomID());
    }

    @Test
    void anUnknownAccountGivesNull() {
        // A missing account gives null rather than an exception.
        assertNull(repository.findByAccNoAndCustomID("0000", HostTestDatabase.TENANT));
    }
}
