/*
 * Drives the cryptography behind the front API with two fresh RSA key pairs, one for the tenant
 * and one for the platform. The tenant signs a request, and an EBSecuritySuit verifies it with the
 * tenant's public key. A random session key is wrapped with the platform's public key and
 * unwrapped with its private key. DefaultEBSecurityProvider then AES-encrypts the body and signs
 * the response with the platform key. Last, EBFrontUtil's in-place AES helpers round-trip a body.
 * Signatures are always computed over PlainTextUtil's text of the message, so changing a signed
 * field must break verification.
 */
package kd.ebg.receipt.common.front.api.impl.ebimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import kd.ebg.receipt.common.entity.api.EBServiceRequest;
import kd.ebg.receipt.common.entity.api.EBServiceResponse;
import kd.ebg.receipt.common.front.api.biz.IEBSecurityProvider;
import kd.ebg.receipt.common.front.api.boot.constant.EBConstants;
import kd.ebg.receipt.common.front.api.boot.utils.PlainTextUtil;
import kd.ebg.receipt.common.front.api.domain.CustomerInfo;
import kd.ebg.receipt.common.front.api.impl.defimpl.DefaultEBSecurityProvider;
import kd.ebg.receipt.common.security.EBSecuritySuit;
import kd.ebg.receipt.common.security.constants.AlgorithmEnum;
import kd.ebg.receipt.common.security.impl.EBSecurityFactory;

import org.junit.jupiter.api.Test;

/**
 * The tenant's and the platform's keys used the way EBFrontUtil uses them.
 */
class EBFrontUtilTest {

    /**
     * A fixed JSON body. Tests alter its account number to show that the data takes part in the
     * signed text.
     */
    private static final String BODY = "{\"header\":{\"bizType\":\"receipt\"},\"body\":{\"accNo\":\"6228480012345678901\"}}";

    /**
     * JUnit Jupiter makes a new instance per test method by default, so each test generates its
     * own 2048-bit tenant and platform key pairs.
     */
    private final KeyPair customer = rsa();

    private final KeyPair eb = rsa();

    @Test
    void requestSignedByTheTenantVerifiesUntilTheBodyChanges() {
        EBServiceRequest request = request();
        // The signature covers PlainTextUtil's rendering of the whole request, not the raw body,
        // and is stored back on the request in signData.
        request.setSignData(EBSecurityFactory.INSTANCE.getEBSignature(request.getSignAlgorithm(),
                customer.getPrivate().getEncoded(), null).sign(plainText(request)));

        // The first key verifies (the tenant's public key) and the second is the platform's
        // private key. For the response check further down the private key is null, since only
        // verification is needed.
        EBSecuritySuit suit = new EBSecuritySuit(customer.getPublic().getEncoded(), eb.getPrivate().getEncoded(),
                request.getSignAlgorithm());
        assertTrue(suit.verify(request.getSignData(), plainText(request)));

        // One digit of the account number changes, so the same signature no longer verifies.
        request.setData(BODY.replace("6228480012345678901", "6228480012345678902"));
        assertFalse(suit.verify(request.getSignData(), plainText(request)));
    }

    @Test
    void sessionKeyAndBodyDecryptWithThePlatformKeys() {
        // Sixteen random bytes make an AES-128 key. The Base64 text of those bytes is what travels
        // as the encryption key.
        byte[] sessionKey = new byte[16];
        new SecureRandom().nextBytes(sessionKey);
        String keyText = Base64.getEncoder().encodeToString(sessionKey);
        // encryptKey: the tenant wraps the session key with the platform's public key
        String wrapped = EBSecurityFactory.INSTANCE.getEBEncrypt(EBConstants.KEY_ENCRYPT_ALGORITHM, null,
                eb.getPublic().getEncoded()).encrypt(keyText.getBytes());
        // decryptKey: the platform unwraps it with its private key
        byte[] unwrapped = EBSecurityFactory.INSTANCE.getEBEncrypt(EBConstants.KEY_ENCRYPT_ALGORITHM,
                eb.getPrivate().getEncoded(), null).decrypt(wrapped);
        // Decryption yields the Base64 text, and decoding it must give back the original 16 bytes.
        assertArrayEquals(sessionKey, Base64.getDecoder().decode(unwrapped));

        // The provider takes a lookup from customer ID to CustomerInfo, answered here with the
        // tenant's public key, together with the platform's private and public keys.
        IEBSecurityProvider provider = new DefaultEBSecurityProvider(id -> customerInfo(id),
                eb.getPrivate().getEncoded(), eb.getPublic().getEncoded());
        EBServiceRequest request = request();
        request.setEncryptAlgorithm(AlgorithmEnum.AES.getAlgorithm());
        // The key is given as the Base64 text itself. The assertions below only show that this
        // provider's encrypt and decrypt agree with each other.
        request.setEncryptKey(keyText);
        String cipherText = provider.getEncrypt(request).encrypt(BODY.getBytes(StandardCharsets.UTF_8));
        // Encryption returns text, and decrypt accepts that same text.
        assertNotEquals(BODY, cipherText);
        assertEquals(BODY, new String(provider.getEncrypt(request).decrypt(cipherText), StandardCharsets.UTF_8));

        // the answer is signed with the platform's private key and verifies with its public key
        EBServiceResponse response = new EBServiceResponse();
        response.setResponseCode("0");
        response.setData(cipherText);
        // The provider signs the response for this request, and the suit verifies it with only the
        // platform's public key.
        String signData = provider.getResponseSignature(request).sign(plainText(response));
        EBSecuritySuit suit = new EBSecuritySuit(eb.getPublic().getEncoded(), null, request.getSignAlgorithm());
        assertTrue(suit.verify(signData, plainText(response)));
        // Changing the response code breaks verification, so the code is part of the signed text.
        response.setResponseCode("1");
        assertFalse(suit.verify(signData, plainText(response)));
    }

    @Test
    void legacyResponseEncryptionRoundTrips() {
        EBServiceResponse response = new EBServiceResponse();
        // The legacy helpers replace data in place. The response is encrypted with its own
        // encryptKey, and the request is decrypted with the same key string.
        response.setEncryptKey("tenant-session-key");
        response.setData(BODY);
        EBFrontUtil.setAESEncrypt(response);
        assertNotEquals(BODY, response.getData());

        EBServiceRequest request = new EBServiceRequest();
        request.setEncryptKey("tenant-session-key");
        request.setData(response.getData());
        EBFrontUtil.getAESDecrypt(request);
        assertEquals(BODY, request.getData());
    }

    private EBServiceRequest request() {
        EBServiceRequest request = new EBServiceRequest();
        request.setCustomerID("T001");
        request.setBizType("receipt");
        // A fixed timestamp keeps the plain text identical between signing and verifying.
        request.setTimestamp(1704412800000L);
        request.setVersion("1");
        request.setSignAlgorithm(AlgorithmEnum.SHA1withRAS.getAlgorithm());
        request.setData(BODY);
        return request;
    }

    private CustomerInfo customerInfo(String customerID) {
        CustomerInfo info = new CustomerInfo();
        info.setCustomerID(customerID);
        info.setPublicKey(customer.getPublic().getEncoded());
        return info;
    }

    private static byte[] plainText(EBServiceRequest request) {
        return PlainTextUtil.getPlainText(request).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] plainText(EBServiceResponse response) {
        return PlainTextUtil.getPlainText(response).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Turns the checked exception into an unchecked one so it can serve as a field initialiser.
     */
    private static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
