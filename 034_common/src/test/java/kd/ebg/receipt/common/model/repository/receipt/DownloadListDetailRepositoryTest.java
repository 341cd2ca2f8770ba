/*
 * Round-trips DownloadListDetail rows through DownloadListDetailRepository. Each test starts on a
 * new database with the seeded login and account. The bank login, bank version and account
 * repositories are registered for lookup by type before any repository call. Save assigns an id,
 * findByRefid returns only the rows of one task, and update changes an existing row without adding
 * a new one.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ebg.receipt.common.HostTestDatabase;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.model.repository.BankVersionRepository;

class DownloadListDetailRepositoryTest {

    /**
     * The task id that detail rows point to through refid. TASK_ID + 1 stands for a different
     * task.
     */
    private static final long TASK_ID = 900001L;
    private static final LocalDate DAY = LocalDate.of(2024, 3, 15);

    private final DownloadListDetailRepository repository = new DownloadListDetailRepository();

    @BeforeEach
    void freshDatabase() {
        HostTestDatabase.fresh();
        HostTestDatabase.seedBankLoginAndAccount();
        // Registered before any repository call, so that bean lookups by type made during save and
        // read resolve to these instances.
        HostTestDatabase.registerBean(BankLoginRepository.class, new BankLoginRepository());
        HostTestDatabase.registerBean(BankVersionRepository.class, new BankVersionRepository());
        HostTestDatabase.registerBean(BankAcntRepository.class, new BankAcntRepository());
    }

    @Test
    void savedDetailRowsAreReadBackByTheirTask() {
        DownloadListDetail first = repository.save(detail(TASK_ID, "receipt_001.pdf", 1));
        repository.save(detail(TASK_ID, "receipt_002.pdf", 2));
        // A row of another task, which findByRefid must leave out.
        repository.save(detail(TASK_ID + 1, "other_task.pdf", 1));

        // Save returns the detail with a nonzero id filled in.
        assertTrue(first.getId() != 0);
        List<DownloadListDetail> rows = repository.findByRefid(TASK_ID);
        // Sorted by file name so the assertions do not depend on the order the rows come back in.
        rows.sort(Comparator.comparing(DownloadListDetail::getFileName));

        assertEquals(2, rows.size());
        DownloadListDetail row = rows.get(0);
        assertEquals(first.getId(), row.getId());
        assertEquals("receipt_001.pdf", row.getFileName());
        // The task reference reads back as a Long equal to the saved id.
        assertEquals(Long.valueOf(TASK_ID), row.getRefid());
        assertEquals("6222000011112222", row.getAccNo());
        assertEquals("LOGIN1", row.getBankLoginId());
        assertEquals("CMB_DC", row.getBankVersionId());
        assertEquals(DAY, row.getTransDate());
        assertEquals(Integer.valueOf(1), row.getStatus());
        // An empty upload message reads back as "" rather than null.
        assertEquals("", row.getUploadExpMsg());
        assertEquals("receipt_002.pdf", rows.get(1).getFileName());
        assertEquals(Integer.valueOf(2), rows.get(1).getStatus());
    }

    @Test
    void anUpdatedDetailKeepsItsIdAndShowsTheNewValues() {
        DownloadListDetail saved = repository.save(detail(TASK_ID, "receipt_001.pdf", 1));
        saved.setStatus(3);
        saved.setUploadExpMsg("upload refused");
        // Status and message are changed on the returned object before updating.
        repository.update(saved);

        DownloadListDetail reread = repository.findById(saved.getId());
        assertEquals(Integer.valueOf(3), reread.getStatus());
        assertEquals("upload refused", reread.getUploadExpMsg());
        // Still one row for the task, so the update changed the existing row instead of inserting
        // another.
        assertEquals(1, repository.findByRefid(TASK_ID).size());
    }

    /**
     * Builds an unsaved detail for the seeded account, login, version and tenant on the fixed day.
     * Only the task, file name and status vary between calls.
     */
    private static DownloadListDetail detail(long taskId, String fileName, int status) {
        DownloadListDetail detail = new DownloadListDetail();
        detail.setRefid(taskId);
        detail.setFileName(fileName);
        detail.setAccNo("6222000011112222");
        detail.setBankLoginId("LOGIN1");
        detail.setBankVersionId("CMB_DC");
        detail.setCustomNo(HostTestDatabase.TENANT);
        detail.setTransDate(DAY);
        detail.setStatus(status);
        detail.setUploadExpMsg("");
        return detail;
    }
}
