/*
 * Tests ReceiptDownloadTaskRepository.findByAccNoAndCoustomIdAndStatusList against download tasks
 * saved as dynamic objects. Each task links the seeded bank login, bank version and an account,
 * all loaded through their repositories. The first test saves two matching tasks and three decoys,
 * each decoy differing in exactly one of status, tenant or account, and expects only the two
 * matches. The second passes a null status list and expects every task of the account and tenant.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.HostTestDatabase;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.model.repository.BankVersionRepository;
import kd.ebg.receipt.common.model.BankLoginKey;

class ReceiptDownloadTaskRepositoryTest {

    private static final String ACCOUNT = "6222000011112222";
    private static final String OTHER_ACCOUNT = "6222000033334444";
    private static final LocalDate DAY = LocalDate.of(2024, 3, 15);

    private final ReceiptDownloadTaskRepository repository = new ReceiptDownloadTaskRepository();

    @BeforeEach
    void freshDatabase() {
        HostTestDatabase.fresh();
        HostTestDatabase.seedBankLoginAndAccount();
        // A second account under the same login and tenant, used only to give a task that differs
        // by account.
        HostTestDatabase.sql("INSERT INTO t_aqap_bank_acnt (fid, fnumber, fname, fbank_login, fgroup, fcustom_id, fhas_receipt,"
                + " fenable) VALUES (102, '" + OTHER_ACCOUNT + "', 'Branch', 11, 1, '" + HostTestDatabase.TENANT + "', '1', '1')");
    }

    @Test
    void savedTasksAreFoundByAccountTenantAndStatusList() {
        String matching2 = save(ACCOUNT, HostTestDatabase.TENANT, 2, "BATCH-1");
        String matching5 = save(ACCOUNT, HostTestDatabase.TENANT, 5, "BATCH-2");
        // Each of these three differs from a match in one attribute only, so a missing filter on
        // that attribute would let it through.
        save(ACCOUNT, HostTestDatabase.TENANT, 3, "OTHER-STATUS");
        save(ACCOUNT, "tenant_b", 2, "OTHER-TENANT");
        save(OTHER_ACCOUNT, HostTestDatabase.TENANT, 2, "OTHER-ACCOUNT");

        DynamicObject[] found = repository.findByAccNoAndCoustomIdAndStatusList(ACCOUNT, HostTestDatabase.TENANT, Arrays.asList(2, 5));

        // Keyed and ordered by batch number, so the check does not depend on the query's row
        // order.
        Map<String, DynamicObject> byBatch = new TreeMap<>();
        for (DynamicObject task : found) {
            byBatch.put(task.getString("batch_no"), task);
        }
        // Exactly BATCH-1 and BATCH-2 must come back.
        assertEquals(Arrays.asList("BATCH-1", "BATCH-2"), Arrays.asList(byBatch.keySet().toArray()));
        DynamicObject task = byBatch.get("BATCH-1");
        // The id read after save matches the id on the found task.
        assertEquals(matching2, task.getString("id"));
        assertEquals(matching5, byBatch.get("BATCH-2").getString("id"));
        // Saved as an int, read back through getString as "2".
        assertEquals("2", task.getString("status"));
        // A dotted name reads a field of the referenced object, here the account's number.
        assertEquals(ACCOUNT, task.getString("acc_no.number"));
        assertEquals("LOGIN1", task.getString("bank_login.number"));
        assertEquals("CMB_DC", task.getString("bank_version.number"));
        // The date is stored as a java.util.Date converted from DAY, so the comparison uses the
        // same conversion.
        assertEquals(LocalDateUtil.localDate2Date(DAY), task.getDate("trans_date"));
        assertEquals(HostTestDatabase.TENANT, task.getString("custom_id"));
    }

    @Test
    void withoutStatusesEveryStatusOfTheAccountAndTenantIsFound() {
        save(ACCOUNT, HostTestDatabase.TENANT, 2, "BATCH-1");
        save(ACCOUNT, HostTestDatabase.TENANT, 3, "BATCH-2");
        save(ACCOUNT, "tenant_b", 2, "OTHER-TENANT");

        // Statuses 2 and 3 of the test tenant count, and tenant_b's task does not, giving 2.
        assertEquals(2, repository.findByAccNoAndCoustomIdAndStatusList(ACCOUNT, HostTestDatabase.TENANT, null).length);
    }

    /**
     * Builds and saves one task and returns the id it got. The tenant is written straight into
     * custom_id, apart from the references.
     */
    private String save(String account, String tenant, int status, String batchNo) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("receipt_download_task");
        BankLoginKey loginKey = new BankLoginKey();
        loginKey.setBankLoginId("LOGIN1");
        // The login key carries only the login id. The reference is loaded from it and set on the
        // task.
        task.set("bank_login", new BankLoginRepository().findDynamicByIdAndCustomId(loginKey));
        task.set("bank_version", new BankVersionRepository().loadDynamicObjectByBankVersionID("CMB_DC"));
        // The account reference is loaded by number with null passed for the tenant.
        task.set("acc_no", new BankAcntRepository().findDataByAccNoAndCustomId(account, null));
        task.set("batch_no", batchNo);
        task.set("trans_date", LocalDateUtil.localDate2Date(DAY));
        task.set("status", status);
        task.set("custom_id", tenant);
        // Saving fills the id that the next line reads.
        repository.save(task);
        return task.getString("id");
    }
}
