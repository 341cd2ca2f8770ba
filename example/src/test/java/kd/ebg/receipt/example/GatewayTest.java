/*
 * Drives one receipt request through EBSyncServiceImpl.receiptService and checks the response code
 * and message that each kind of request gets back. bootAndMakeKeys sets the cipher pass phrase
 * property if it is missing, boots the host, makes an RSA key pair for the tenant and has the JDK
 * keytool write a PKCS#12 server certificate. storeKeys writes that certificate, its password and
 * the tenant's public key into the database. request builds an EBServiceRequest, encrypts its data
 * under a session key wrapped with the server's public key, and signs it with the tenant's private
 * key. send serializes the request, calls the service and reduces the reply to a code and one
 * message string. tenantKeys and serverP12 are set only in bootAndMakeKeys, so it must run before
 * any other method uses them.
 */
package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.account;
import static kd.ebg.receipt.example.HostTestSupport.bankLogin;
import static kd.ebg.receipt.example.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.ebg.receipt.common.entity.api.EBServiceRequest;
import kd.ebg.receipt.common.front.api.biz.EBResponseCode;
import kd.ebg.receipt.common.front.api.boot.utils.PlainTextUtil;
import kd.ebg.receipt.common.front.api.impl.ebimpl.EBKeyProvider;
import kd.ebg.receipt.common.security.manage.AESCipherSecurity;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.mservice.EBSyncServiceImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A request encrypted and signed with the tenant's keys goes EBSyncService.receiptService -> EBGateway -> the
 * host's dispatch -> EBSyncServiceImpl -> the handler's pre-checks and licence check (the licence stand-in refuses).
 */
class GatewayTest {

    private static final String BANK = "BOC_NET";
    private static final String LOGIN = "BOC_GATEWAY";
    private static final String ACC = "104100000001";
    private static final String SERVER_CERT_PASSWORD = "server-cert-pw";
    /**
     * Sixteen ASCII characters, which is sixteen bytes, the length of an AES-128 key. request
     * encrypts with this key and send decrypts replies with it, so both directions share it.
     */
    private static final String SESSION_KEY = "0123456789abcdef";

    /**
     * Set once per class by bootAndMakeKeys. storeKeys, request and sign read these fields, and
     * they are null before then.
     */
    private static KeyPair tenantKeys;
    private static byte[] serverP12;

    @BeforeAll
    static void bootAndMakeKeys() throws Exception {
        // The value is set only when none was given, so a pass phrase passed on the command line
        // is kept. It is set before the host boots.
        if (System.getProperty(AESCipherSecurity.CIPHER_PD_PROPERTY) == null) {
            System.setProperty(AESCipherSecurity.CIPHER_PD_PROPERTY, "example-test-cipher-key");
        }
        HostTestSupport.boot();
        // A fresh 2048-bit pair on each run. The private half signs requests and the public half
        // is stored as the tenant's CA certificate row.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        tenantKeys = generator.generateKeyPair();
        Path p12 = HostTestSupport.home().resolve("gateway-server.p12");
        // keytool -genkeypair refuses an alias that already exists in the keystore, so a file left
        // from an earlier run is removed first.
        Files.deleteIfExists(p12);
        // Runs the keytool of the running JDK, found under java.home. inheritIO sends its output
        // to the test console.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=ebg-server",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", p12.toString(),
                "-storepass", SERVER_CERT_PASSWORD, "-keypass", SERVER_CERT_PASSWORD).inheritIO().start();
        // A nonzero exit code means no keystore was written, so the class stops here instead of
        // reading a missing file.
        assertEquals(0, keytool.waitFor());
        serverP12 = Files.readAllBytes(p12);
    }

    @Test
    void signedRequestReachesTheLicenceCheckAndBadRequestsGetTheirOwnErrors() throws Exception {
        // Each run starts from an empty database and then registers the bank login, its account
        // and the keys that the requests below need.
        HostTestSupport.freshDatabase();
        String tenant = HostTestSupport.tenant();
        bankLogin(BANK, LOGIN, Map.of());
        account(LOGIN, ACC);
        storeKeys(tenant);

        // A well-formed, encrypted and signed request passes every security step and stops at the
        // licence check, which answers BASE_ERROR with its refusal text.
        JSONObject licence = send(request(tenant, "receipt", true));
        assertEquals(EBResponseCode.BASE_ERROR.getResponseCode(), licence.getString("responseCode"));
        assertTrue(licence.getString("message").contains("银企服务分组数量为0"), licence.toString());

        // IP blacklist mode with an empty list refuses nobody
        sql("INSERT INTO t_aqap_object_properties (fid, fattr_key, fattr_value, fobject_id, fobject_name, fcustom_id)"
                + " VALUES (?, 'ip_matching_mode', 'false', 'SYSTEM', 'SYSTEM', ?)", ID.genLongId(), tenant);
        // The same request is sent again after the property row is added. It must still reach the
        // licence refusal, which shows that the empty list let it through.
        JSONObject blacklistMode = send(request(tenant, "receipt", true));
        assertTrue(blacklistMode.getString("message").contains("银企服务分组数量为0"), blacklistMode.toString());

        EBServiceRequest changed = request(tenant, "receipt", true);
        // The signature is valid RSA but covers different text than the server rebuilds from the
        // request, so verification fails with SECURITY_ERROR.
        changed.setSignData(sign(PlainTextUtil.getPlainText(changed) + "changed"));
        JSONObject badSignature = send(changed);
        assertEquals(EBResponseCode.SECURITY_ERROR.getResponseCode(), badSignature.getString("responseCode"));
        assertTrue(badSignature.getString("message").contains("验证签名未通过"), badSignature.toString());

        // The signature is correct, so the request is refused only for its bizType.
        JSONObject unknownBizType = send(request(tenant, "noSuchBizType", true));
        assertTrue(unknownBizType.getString("message").contains("未知的业务类型"), unknownBizType.toString());

        // The request context's tenant is switched as well as the request's, so the lookup uses a
        // tenant with no CA certificate row.
        RequestContext.get().setTenantId("tenant_unknown");
        JSONObject unknownTenant = send(request("tenant_unknown", "receipt", true));
        assertEquals(EBResponseCode.SECURITY_ERROR.getResponseCode(), unknownTenant.getString("responseCode"));
        assertTrue(unknownTenant.getString("message").contains("CA证书）不存在"), unknownTenant.toString());
    }

    /**
     * The tenant row's times (read when the tenant is looked up), the server's certificate (a PKCS#12 file and its
     * password, both kept encrypted with the {@code ebg.cipher.key} pass phrase) and the tenant's public key (a CA
     * certificate row of the tenant).
     */
    private static void storeKeys(String tenant) throws Exception {
        // Fixed values, so the tenant row's times are the same on every run.
        sql("UPDATE t_aqap_bl_tenant SET fcreatetime = TIMESTAMP '2024-01-01 00:00:00', fmodifytime = TIMESTAMP '2024-01-01 00:00:00'"
                + " WHERE fcustom_id = ?", tenant);
        // The host's own AESCipherSecurity bean encrypts the password, so the password is stored
        // in the form the host decrypts.
        AESCipherSecurity cipher = SpringContextUtil.getBean(AESCipherSecurity.class);
        // The server certificate row holds the encrypted password in fbank_config_value. It holds
        // the whole PKCS#12 file, encrypted with the bean's pass phrase and base64-encoded, in
        // fbank_config_value_tag.
        sql("INSERT INTO t_aqap_bd_cert (fid, ffile_name, fbank_config_id, fbank_config_value, fbank_config_value_tag)"
                        + " VALUES (?, 'ebg_formal.p12', 'private_key', ?, ?)", ID.genLongId(), cipher.encrypt(SERVER_CERT_PASSWORD),
                Base64.getEncoder().encodeToString(encryptAtRest(serverP12, cipher.getAESCipherPD())));
        // The tenant's public key in X.509 encoding, base64-encoded, stored as a CA_CER row tied
        // to the tenant with an expiry time far in the future.
        sql("INSERT INTO t_aqap_bd_cert (fid, ftype, fcustom_id, ffile_name, fbank_config_value_tag, fexpire_time, forganization)"
                        + " VALUES (?, 'CA_CER', ?, 'tenant.cer', ?, TIMESTAMP '2099-12-31 00:00:00', 'example')", ID.genLongId(), tenant,
                Base64.getEncoder().encodeToString(tenantKeys.getPublic().getEncoded()));
    }

    /** AES/CBC keyed by the SHA-256 of the pass phrase, the random IV before the cipher text. */
    private static byte[] encryptAtRest(byte[] data, String passPhrase) throws Exception {
        // A new random 16-byte IV on each call, which is the AES block size.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // SHA-256 of the UTF-8 pass phrase yields 32 bytes, so the key is always AES-256 whatever
        // the pass phrase length.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(passPhrase.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
        byte[] text = cipher.doFinal(data);
        // The buffer is sized for the IV plus the cipher text, and the cipher text is appended
        // after the IV. For a 2000-byte input, padding adds a full block, giving 2016 bytes of
        // cipher text and a 2032-byte result.
        byte[] result = Arrays.copyOf(iv, iv.length + text.length);
        System.arraycopy(text, 0, result, iv.length, text.length);
        return result;
    }

    /**
     * A receipt query for the account, signed (SHA1withRSA) with the tenant's private key over the text PlainTextUtil
     * lays out; when encrypted, its data is AES-encrypted with a session key that is itself encrypted with the
     * server's public key.
     */
    private static EBServiceRequest request(String tenant, String bizType, boolean encrypted) throws Exception {
        // One timestamp serves both the data header and the request field, so the two agree.
        long now = System.currentTimeMillis();
        String data = JSON.toJSONString(Map.of(
                "header", Map.of("bizType", bizType, "accNo", ACC, "customId", tenant, "requestTime", now),
                "body", Map.of("startDate", "20240305", "endDate", "20240305")));
        // The session key is wrapped under the server's public key from the EBKeyProvider bean,
        // using OAEP padding with MD5.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithMD5AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, SpringContextUtil.getBean(EBKeyProvider.class).getPublicKey());
        EBServiceRequest request = new EBServiceRequest();
        request.setCustomerID(tenant);
        request.setBizType(bizType);
        request.setTimestamp(now);
        request.setVersion("1.0");
        request.setData(data);
        // When encrypted is false, the data stays as plain JSON and no encryptKey is set. Every
        // call in this class passes true.
        if (encrypted) {
            request.setEncryptAlgorithm("AES");
            // The session key's UTF-8 bytes, RSA-encrypted and then base64-encoded.
            request.setEncryptKey(Base64.getEncoder().encodeToString(rsa.doFinal(SESSION_KEY.getBytes(StandardCharsets.UTF_8))));
            // The plain JSON is replaced by its AES encryption under the session key.
            request.setData(SpringContextUtil.getBean(AESCipherSecurity.class).encryptAES(data, SESSION_KEY));
        }
        request.setSignAlgorithm("SHA1withRSA");
        // Signing comes last, after the data and key fields are final, because PlainTextUtil
        // builds the signed text from the request's fields.
        request.setSignData(sign(PlainTextUtil.getPlainText(request)));
        return request;
    }

    /**
     * SHA1withRSA over the UTF-8 bytes, signed with the tenant's private key and returned as
     * base64. This matches the algorithm named on the request.
     */
    private static String sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(tenantKeys.getPrivate());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** The gateway's answer: its response code, and its message followed by the (decrypted) error message. */
    private static JSONObject send(EBServiceRequest request) {
        // The request goes in as JSON text, as a caller would send it, and only the reply's data
        // object is kept.
        JSONObject response = JSON.parseObject(new EBSyncServiceImpl().receiptService(JSON.toJSONString(request))).getJSONObject("data");
        String data = response.getString("data");
        // The inner data is decrypted with the session key only when the reply carries a non-empty
        // encryptKey. Otherwise it is parsed as plain JSON.
        if (response.getString("encryptKey") != null && !response.getString("encryptKey").isEmpty()) {
            data = SpringContextUtil.getBean(AESCipherSecurity.class).decryptAES(data, SESSION_KEY);
        }
        JSONObject exception = JSON.parseObject(data).getJSONObject("exception");
        JSONObject answer = new JSONObject();
        answer.put("responseCode", response.getString("responseCode"));
        // With no exception object the message ends in " / " with nothing after it, so contains
        // checks then match against responseMsg alone.
        answer.put("message", response.getString("responseMsg") + " / " + (exception == null ? "" : exception.getString("message")));
        return answer;
    }
}
