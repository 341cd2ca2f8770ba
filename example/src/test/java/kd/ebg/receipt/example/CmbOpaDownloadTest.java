/*
 * Runs CMB_OPA create and download twice: once with AES and an RSA pair under the NORMAL cloud
 * type, and once with SM4 and SM2 keys plus a platform key row for the SaaS mode. Each test starts
 * its own CmbOpaFrontEnd with the symmetric key and the user's public key, gives the login the
 * matching private key, and has the front end closed after the test. The bank folder and the
 * BouncyCastle provider are set up once for the class. Both tests end in downloadAndCheck, which
 * needs two download runs and then checks file names, bytes and the parsed receipt number.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.assertStatus;
import static kd.ebg.receipt.example.HostTestSupport.bakFile;
import static kd.ebg.receipt.example.HostTestSupport.downloadTask;
import static kd.ebg.receipt.example.HostTestSupport.fileInfo;
import static kd.ebg.receipt.example.HostTestSupport.loginCertificate;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
import static kd.ebg.receipt.example.HostTestSupport.rows;
import static kd.ebg.receipt.example.HostTestSupport.runJob;
import static kd.ebg.receipt.example.HostTestSupport.runJobs;
import static kd.ebg.receipt.example.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.id.ID;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.cmb.CmbOpaFrontEnd;
import stubs.banks.common.ReceiptFolder;

/**
 * CMB_OPA against its stand-in: the download task (ASYCALHD print tasks for payments and receipts, DCTASKID file
 * URLs, the zips by HTTP GET), with AES-encrypted, RSA-signed requests in the standard cloud mode, and with SM4/SM2
 * (national ciphers) in the SaaS mode, where the platform countersigns.
 */
class CmbOpaDownloadTest {

    private static final String BANK = "CMB_OPA";
    private static final String LOGIN = "CMB_OPA_LOGIN_1";
    private static final String UID = "N002463922";
    private static final String ACC = "755915711210105";
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    private static final String DAY = YESTERDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
    private static final byte[] PDF_1 = "%PDF-1.4 cmb receipt 9001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PDF_2 = "%PDF-1.4 cmb receipt 9002".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path bankFolder;
    /**
     * Not static, because each test starts a front end with its own keys and stopBank closes it
     * after that test.
     */
    private CmbOpaFrontEnd bank;

    @BeforeAll
    static void startProgram() {
        HostTestSupport.boot();
        // The provider is added only if it is absent, so it is not registered twice in one JVM;
        // sm2KeyPair needs it for the sm2p256v1 curve.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        folder.put(ACC, YESTERDAY, "9001_100.00_D.pdf", PDF_1);
        folder.put(ACC, YESTERDAY, "9002_2500.50_C.pdf", PDF_2);
    }

    /**
     * Only the database is reset here; the front end is started inside each test once its keys
     * exist.
     */
    @BeforeEach
    void seed() {
        HostTestSupport.freshDatabase();
    }

    @AfterEach
    void stopBank() {
        bank.close();
    }

    @Test
    void downloadWithAesInTheStandardCloudMode() throws Exception {
        // The same key string goes to the front end and to the login's aes_key.
        String aesKey = "3a1Mp8Mj1nI9pS7oB5hG7bA7vA7gX6tY";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA pair: the front end gets only the public key, and the login gets the
        // private key as Base64 of its encoded form.
        generator.initialize(2048);
        KeyPair rsa = generator.generateKeyPair();
        bank = CmbOpaFrontEnd.start(0, bankFolder, UID, aesKey, rsa.getPublic());
        login("AES");
        // CLOUD_TYPE NORMAL is stored as a BANK_BUSINESS property of the bank; the SaaS test
        // stores no such property.
        businessConfig("CLOUD_TYPE", "NORMAL");
        loginCertificate(BANK, LOGIN, "aes_key", aesKey);
        loginCertificate(BANK, LOGIN, "rsa_key", Base64.getEncoder().encodeToString(rsa.getPrivate().getEncoded()));

        downloadAndCheck();
    }

    @Test
    void downloadWithNationalCiphersInTheSaasMode() throws Exception {
        // 16 characters, which is 16 bytes in ASCII, the size of an SM4 key.
        String sm4Key = "7Hq2Ws9Ex4Rd1Tf6";
        // The user's SM2 pair: the front end gets the public half, and the login gets the private
        // scalar.
        KeyPair user = sm2KeyPair();
        bank = CmbOpaFrontEnd.start(0, bankFolder, UID, sm4Key, user.getPublic());
        login("SM");
        loginCertificate(BANK, LOGIN, "aes_key", sm4Key);
        loginCertificate(BANK, LOGIN, "rsa_key", sm2PrivateKey(user));
        // A second, separate SM2 key is stored as the platform's private key for the
        // countersignature, passed through stored before insertion.
        sql("INSERT INTO t_aqap_bd_cert (fid, fbank_config_id, fbank_config_value_tag, fbank_version_id, ftype, fcustom_id)"
                + " VALUES (?, 'plateForm_private_certInfo', ?, ?, 'PLATEFORM_CER', ' ')", ID.genLongId(),
                stored(sm2PrivateKey(sm2KeyPair())), BANK);

        downloadAndCheck();
    }

    private void downloadAndCheck() throws IOException {
        runJobs("create", "download");
        // the list step asks to stop after it: the files come with the next download run
        assertStatus(TaskStatus.COMPLETED, downloadTask(ACC));
        runJob("download");

        assertStatus(TaskStatus.DOWNLOADED, downloadTask(ACC));
        // Program names are account, day, D/C, amount, serial and the day again; sorted, the C
        // file comes before the D file, which gives the received-then-paid order below.
        String paid = ACC + "_" + DAY + "_D_100.00_9001_" + DAY + ".pdf";
        String received = ACC + "_" + DAY + "_C_2500.50_9002_" + DAY + ".pdf";
        // Only rows whose name ends in .pdf are compared; any other detail rows are left out.
        List<Object> names = rows("SELECT ffile_name FROM t_receipt_detail WHERE ffile_name LIKE '%.pdf' ORDER BY ffile_name").stream()
                .map(detail -> detail.get("ffile_name")).collect(Collectors.toList());
        assertEquals(List.of(received, paid), names);
        // PDF_1 was stored as the debit 9001, so it must come back under the paid name.
        assertArrayEquals(PDF_1, Files.readAllBytes(bakFile(BANK, ACC, DAY, paid)));
        assertArrayEquals(PDF_2, Files.readAllBytes(bakFile(BANK, ACC, DAY, received)));

        IFileInfo info = fileInfo(BANK, paid);
        assertEquals(ACC, info.getAccNo());
        assertEquals(YESTERDAY, info.getDate());
        // Here the parsed receipt number is the bare bank serial.
        assertEquals("9001", info.getReceiptNo());
    }

    private void login(String signType) {
        // The requests use http with CmbOpaFrontEnd.URI as the path; sign_type AES or SM selects
        // the cipher family for this login.
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()),
                "exchangeProtocol", "http", "exchangeUri", CmbOpaFrontEnd.URI, "lgnnam", UID, "sign_type", signType));
    }

    private static void businessConfig(String key, String value) {
        // Stores a key and value for the bank under the object name BANK_BUSINESS and the test
        // tenant.
        sql("INSERT INTO t_aqap_object_properties (fid, fattr_key, fattr_value, fobject_id, fobject_name, fcustom_id)"
                + " VALUES (?, ?, ?, ?, 'BANK_BUSINESS', ?)", ID.genLongId(), key, value, BANK, HostTestSupport.tenant());
    }

    private static String stored(String key) {
        // The key string's UTF-8 bytes are Base64-encoded, so for an SM2 key the stored value is
        // Base64 of a Base64 string.
        return Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
    }

    private static KeyPair sm2KeyPair() throws Exception {
        // EC keys on the sm2p256v1 curve from BouncyCastle, which startProgram registered.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    /** The SM2 private key as the bank hands it out: the Base64 of the 32-byte scalar. */
    private static String sm2PrivateKey(KeyPair pair) {
        // asUnsignedByteArray returns exactly 32 bytes, left-padding a short scalar with zeros and
        // dropping the sign byte BigInteger adds when the top bit is set, which would otherwise
        // give 33 bytes.
        return Base64.getEncoder().encodeToString(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) pair.getPrivate()).getD()));
    }
}
