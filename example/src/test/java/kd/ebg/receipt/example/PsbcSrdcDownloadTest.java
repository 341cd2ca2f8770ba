/*
 * Starts a PSBC_SRDC front end with TCP and HTTP ports over a temporary folder holding two PDF
 * receipts for yesterday, and resets the database before each case. The TCP case fetches files
 * through a short-lived SFTP server, the HTTP case through a front-end file service. Both end in
 * assertDownloaded, so either route must give the same task state, names, bytes and parsed fields.
 * A third case puts a zip holding two PDFs under its own account and checks both are kept under
 * distinct names.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.detailFileNames;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.fileServiceWay;
import static kd.ebg.receipt.example.HostTestSupport.frontProxy;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
import static kd.ebg.receipt.example.HostTestSupport.runJobs;
import static kd.ebg.receipt.example.HostTestSupport.sftpWay;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.Zip;
import stubs.banks.psbc.srdc.PsbcSrdcFrontEnd;

/**
 * PSBC_SRDC against its stand-in: the download task runs the transaction details (1026) and the receipt file
 * names (5006), then fetches the files by SFTP, or through the front-end file service.
 */
class PsbcSrdcDownloadTest {

    private static final String BANK = "PSBC_SRDC";
    private static final String LOGIN = "PSBC_SRDC_LOGIN_1";
    /**
     * The same group number is given to the front end at start and to the login as groupNum.
     */
    private static final String GROUP = "G000123";
    private static final String ACC = "9410000100010001";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 psbc receipt 7001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 psbc receipt 7002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    private static PsbcSrdcFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        // Name parts are serial number, amount and optionally counterparty and name; the second
        // file has only serial and amount.
        folder.put(ACC, YESTERDAY, "7001_100.00_6222999900001111_ACME.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "7002_2500.50.pdf", PDF_2);
        // Both ports are 0, so the TCP and HTTP ports are free ones read back through getPort()
        // and getHttpPort().
        bank = PsbcSrdcFrontEnd.start(0, 0, bankFolder, GROUP);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
    }

    @Test
    void downloadOverTcpFetchesTheFilesBySftp() throws IOException {
        // The SFTP server is closed by try-with-resources before assertDownloaded runs, so the
        // assertions only read what was stored.
        try (FolderSftpServer sftp = FolderSftpServer.start(bankFolder, "psbc", "psbc!pass", 0)) {
            loginWithAccount(BANK, LOGIN, ACC, login("tcp", bank.getPort()),
                    sftpWay(sftp.getPort(), "/" + PsbcSrdcFrontEnd.OUTBOX, "psbc", "psbc!pass"));
            runJobs("create", "download");
        }
        assertDownloaded();
    }

    @Test
    void downloadOverHttpFetchesTheFilesThroughTheFrontEndMachine() throws IOException {
        try (FrontFileService front = FrontFileService.start(bankFolder, 0)) {
            // The HTTP login also needs exchangeUri, the path its messages are sent to on the HTTP
            // port.
            loginWithAccount(BANK, LOGIN, ACC, login("http", bank.getHttpPort()), Map.of("exchangeUri", "/custagent/customer/msg"),
                    fileServiceWay(PsbcSrdcFrontEnd.OUTBOX));
            frontProxy(front.getPort());
            runJobs("create", "download");
        }
        assertDownloaded();
    }

    @Test
    void aZipHoldingTwoReceiptsKeepsBoth() throws IOException {
        // A second account keeps the zip apart from ACC's two receipts, so the zip case's files
        // are the only ones under it.
        String zipAcc = "9410000100010002";
        // The zip's file name gives serial 7003 and amount 50.00, while the two PDFs inside take
        // the place of a single receipt.
        new ReceiptFolder(bankFolder).put(zipAcc, YESTERDAY, "7003_50.00.zip", Zip.of(Map.of("a.pdf", PDF_1, "b.pdf", PDF_2)));
        try (FolderSftpServer sftp = FolderSftpServer.start(bankFolder, "psbc", "psbc!pass", 0)) {
            loginWithAccount(BANK, LOGIN, zipAcc, login("tcp", bank.getPort()),
                    sftpWay(sftp.getPort(), "/" + PsbcSrdcFrontEnd.OUTBOX, "psbc", "psbc!pass"));
            runJobs("create", "download");
        }
        // Both PDFs share one base name: the first keeps it and the second gets "-1", e.g.
        // zipAcc-DAY-7003-50.00.pdf and zipAcc-DAY-7003-50.00-1.pdf.
        String name = zipAcc + "-" + DAY + "-7003-50.00";
        // Sets are compared because which PDF lands under which of the two names is not asserted.
        assertEquals(Set.of(new String(PDF_1, StandardCharsets.US_ASCII), new String(PDF_2, StandardCharsets.US_ASCII)),
                Set.of(Files.readString(bakFile(BANK, zipAcc, DAY, name + ".pdf")), Files.readString(bakFile(BANK, zipAcc, DAY, name + "-1.pdf"))));
    }

    private static Map<String, String> login(String protocol, int port) {
        // The protocol chooses TCP or HTTP messaging, and the port must match it: getPort() for
        // tcp, getHttpPort() for http.
        return Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(port), "exchangeProtocol", protocol, "groupNum", GROUP);
    }

    private static void assertDownloaded() throws IOException {
        Map<String, Object> task = downloadTask(ACC);
        assertStatus(TaskStatus.DOWNLOADED, task);
        assertEquals(2, task.get("freceipt_num"));
        // The stored name keeps account, day, serial and amount joined by hyphens; the
        // counterparty and name parts of the first file are dropped.
        String name1 = ACC + "-" + DAY + "-7001-100.00.pdf";
        String name2 = ACC + "-" + DAY + "-7002-2500.50.pdf";
        // Only the first two detail names are compared, in order.
        assertEquals(List.of(name1, name2), detailFileNames().subList(0, 2));
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, name1)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, name2)));

        IFileInfo info = fileInfo(BANK, name1);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        assertEquals("7001", info.getReceiptNo());
        assertEquals("100.00", info.getAmount());
    }
}
