/*
 * Static helpers that sign, verify, encrypt and decrypt the request and response envelopes
 * exchanged with customers. Signing and the main encryption work are delegated to an
 * IEBSecurityProvider, which EBSecurityProviderFactory supplies for each request's customer. The
 * AES session-key path is handled here directly. It uses this server's RSA private key from
 * EBKeyProvider and each customer's RSA public key, which is cached in CosmicCache for 20 minutes.
 * On the way in, the signature over the request's plain text is verified, the session key is
 * RSA-decrypted and the data is AES-decrypted. On the way out, the response data is AES-encrypted
 * with that same key, and the key is then RSA-encrypted for the customer. Whether a message
 * carries a version string selects either the older scheme (an AES key derived from SHA1PRNG,
 * plain "RSA") or the newer one (the AESCipherSecurity bean, OAEP padding).
 */
package kd.ebg.receipt.common.front.api.impl.ebimpl;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.entity.api.EBBaseRequest;
import kd.ebg.receipt.common.entity.api.EBServiceRequest;
import kd.ebg.receipt.common.entity.api.EBServiceResponse;
import kd.ebg.receipt.common.entity.auth.AuthRequest;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.front.api.biz.IEBSecurityProvider;
import kd.ebg.receipt.common.front.api.boot.utils.PlainTextUtil;
import kd.ebg.receipt.common.front.api.boot.utils.StringUtils;
import kd.ebg.receipt.common.front.api.domain.CustomerInfo;
import kd.ebg.receipt.common.model.TenantAuth;
import kd.ebg.receipt.common.model.Tenants;
import kd.ebg.receipt.common.model.repository.TenantAuthRepository;
import kd.ebg.receipt.common.model.repository.TenantRespository;
import kd.ebg.receipt.common.security.EBSecuritySuit;
import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.security.exception.SecurityUnhandleException;
import kd.ebg.receipt.common.security.manage.AESCipherSecurity;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class EBFrontUtil {

    /**
     * The customer's Base64 public key is cached under this prefix followed by the customer ID,
     * and both verifyRequest and encryptResponse read and write that same entry.
     */
    private static final String ebPrefix = "eb_cert_";

    final static EBGLogger logger = EBGLogger.getInstance().getLogger(EBFrontUtil.class);


    /**
     * Created eagerly when the class loads; every method here is static, so the instance only
     * carries the ebKeyProvider field.
     */
    private static final EBFrontUtil instance = new EBFrontUtil();

    public static EBFrontUtil getInstance() {
        return instance;
    }

    /**
     * Assigned from the Spring context while the singleton is built, so the context must be up
     * before this class is first loaded; the static methods fetch EBKeyProvider themselves instead
     * of using this field.
     */
    @Autowired
    EBKeyProvider ebKeyProvider = SpringContextUtil.getBean(EBKeyProvider.class);

    /**
     * Replaces the data with its decrypted string only when an encrypt key is present; otherwise
     * the data is left exactly as received, and the key must already be in the form the provider's
     * encrypter expects.
     */
    public static void decryptReqeust(EBBaseRequest request) {
        if (!StringUtils.isEmpty(request.getEncryptKey())) {
            IEBSecurityProvider provider = EBSecurityProviderFactory.getInstance().getProvider(request);
            byte[] decryptData = provider.getEncrypt(request).decrypt(request.getData());
            request.setData(StringUtils.byte2String(decryptData));
        }
    }

    /**
     * Builds an EBSecuritySuit from the customer's public key, this server's private key and the
     * request's sign algorithm, then checks the sign data against the UTF-8 bytes of the canonical
     * plain text; a mismatch returns false after logging both the signature and the signed text,
     * rather than throwing.
     */
    public static boolean verifyRequest(EBServiceRequest request) {

        String content = PlainTextUtil.getPlainText(request);
        byte[] data = null;
        try {
            data = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every JVM, so this wrap is not expected to run.
            throw new SecurityUnhandleException(e);
        }
        byte[] publicKey = null;
        String key = ebPrefix + request.getCustomerID();
        String publicKeyStr = CosmicCache.get(key);
        // On a cache miss the key comes from the tenant auth records and is cached for 20 minutes;
        // putIfAbsent keeps any value stored first by another caller, but this call still verifies
        // with the bytes it loaded itself.
        if (StringUtils.isEmpty(publicKeyStr)) {
            publicKey = getVerifyPubKey(request.getCustomerID());
            publicKeyStr = Base64.getEncoder().encodeToString(publicKey);
            CosmicCache.putIfAbsentWithExpire(key, publicKeyStr, 20, TimeUnit.MINUTES);
        } else {
            publicKey = Base64.getDecoder().decode(publicKeyStr);
        }
        // getPrivateKey lazily loads the server certificate from the database on first use, so
        // this can be the call that triggers that load.
        byte[] tempKey = SpringContextUtil.getBean(EBKeyProvider.class).getPrivateKey().getEncoded();
        EBSecuritySuit signature = new EBSecuritySuit(publicKey, tempKey, request.getSignAlgorithm());
        boolean flag = signature.verify(request.getSignData(), data);
        if (!flag) {
            logger.error("验证签名失败，签名值：" + request.getSignData());
            logger.error("验证签名失败，待验值：" + content);
        }
        return flag;
    }

    /**
     * Reads every auth record for a customer classed as JDY by isJDY, and only the customer's own
     * records otherwise, then uses the first one. An empty result, or a first record whose expire
     * time is before now, throws SecurityUnhandleException with a localized message. The stored
     * key is Base64 and is decoded here; the CustomerInfo only carries it to the return.
     */
    private static byte[] getVerifyPubKey(String customerID) {
        CustomerInfo info = new CustomerInfo();
        TenantAuthRepository authRepository = SpringContextUtil.getBean(TenantAuthRepository.class);
        List<TenantAuth> tenantAuths = null;
        if (isJDY(customerID)) {
            tenantAuths = authRepository.findAll();
        } else {
            tenantAuths = authRepository.findByCustomID(customerID);
        }

        // Only the first record is checked, so when several exist the repository's ordering
        // decides which certificate is used.
        if (tenantAuths.size() > 0) {
            TenantAuth tenantAuth = tenantAuths.get(0);
            if (tenantAuth.getExpireTime().isBefore(LocalDateTime.now())) {
                throw new SecurityUnhandleException(ResManager.loadKDString("银企服务云客户认证信息（CA证书）已过期",
                        "EBFrontUtil_0", "ebg-receipt-common"));
            }
            info.setCustomerID(customerID);
            info.setPublicKey(org.bouncycastle.util.encoders.Base64.decode(tenantAuth.getPublicKey()));
            info.setExpireDate(tenantAuth.getExpireTime());
            info.setCommonName(tenantAuth.getCommonName());
            info.setOrganizationalUnit(tenantAuth.getOrganization());
        } else {
            throw new SecurityUnhandleException(ResManager.loadKDString("银企服务云客户认证信息（CA证书）不存在",
                    "EBFrontUtil_1", "ebg-receipt-common"));
        }
        return info.getPublicKey();
    }

    /**
     * A tenant found by customer number counts as JDY only when its bizSystem equals "2", ignoring
     * case. With no tenant row the ID prefix decides, e.g. "JDY001" gives true and "ABC001" gives
     * false. customerID must be non-null in that fallback.
     */
    private static boolean isJDY(String customerID) {
        TenantRespository tenantRespository = SpringContextUtil.getBean(TenantRespository.class);
        Tenants tenant = tenantRespository.findByCustomNo(customerID);
        if (tenant != null) {
            return "2".equalsIgnoreCase(tenant.getBizSystem()) ? true : false;
        } else {
            if (customerID.startsWith("JDY")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Verifies through the provider's signature object under customID instead of the request's own
     * customer ID. The provider is fetched before the swap, so it is still the one cached for the
     * original ID. The ID is swapped in only around getSignature and verify, and is restored after
     * verify returns.
     */
    public static boolean verifyRequest(EBServiceRequest request, String customID) {
        boolean flag = false;
        IEBSecurityProvider provider = EBSecurityProviderFactory.getInstance().getProvider(request);
        String content = PlainTextUtil.getPlainText(request);

        byte[] data = null;
        try {
            data = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurityUnhandleException(e);
        }
        String original_customID = request.getCustomerID();
        request.setCustomerID(customID);
        flag = provider.getSignature(request).verify(request.getSignData(), data);
        request.setCustomerID(original_customID);
        return flag;
    }

    /**
     * Signs the UTF-8 bytes of the request's plain text and stores the signature on the request as
     * its sign data.
     */
    public static void signRequest(AuthRequest request) {
        IEBSecurityProvider provider = EBSecurityProviderFactory.getInstance().getProvider(request);
        String content = PlainTextUtil.getPlainText(request);

        byte[] data = null;
        try {
            data = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurityUnhandleException(e);
        }
        String signData = provider.getSignature(request).sign(data);
        request.setSignData(signData);
    }

    /**
     * Same steps as the AuthRequest overload, for service requests.
     */
    public static void signRequest(EBServiceRequest request) {
        IEBSecurityProvider provider = EBSecurityProviderFactory.getInstance().getProvider(request);
        String content = PlainTextUtil.getPlainText(request);

        byte[] data = null;
        try {
            data = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurityUnhandleException(e);
        }
        String signData = provider.getSignature(request).sign(data);
        request.setSignData(signData);
    }

    /**
     * Uses the response signature of the provider chosen for the originating request. Any failure
     * while signing sets an empty sign data instead of propagating, so the response is still
     * returned to the caller.
     */
    public static void signResponse(EBServiceResponse response, EBBaseRequest request) {
        IEBSecurityProvider provider = EBSecurityProviderFactory.getInstance().getProvider(request);
        String content = PlainTextUtil.getPlainText(response);

        byte[] data = null;
        try {
            data = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurityUnhandleException(e);
        }
        try {
            String signData = provider.getResponseSignature(request).sign(data);
            response.setSignData(signData);
        } catch (Exception e) {
            response.setSignData("");
        }
    }


    /**
     * Replaces the request data with the provider's encrypted form of its UTF-8 bytes; the data
     * must be non-null.
     */
    public static void encryptRequest(EBBaseRequest request) {
        IEBSecurityProvider provider = EBSecurityProviderFactory.getInstance().getProvider(request);
        byte[] data = null;
        try {
            data = request.getData().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurityUnhandleException(e);
        }
        String encryptData = provider.getEncrypt(request).encrypt(data);
        request.setData(encryptData);
    }

    /**
     * RSA-encrypts the request's key with the customer's public-key encrypter, which the factory
     * caches per customer. getBytes() here uses the platform default charset.
     */
    public static void encryptKey(EBBaseRequest request) {
        IEncrypt rsaEncrypt = EBSecurityProviderFactory.getInstance().getCustomerPublicKeyEncrypt(request.getCustomerID());
        request.setEncryptKey(rsaEncrypt.encrypt(request.getEncryptKey().getBytes()));
    }

    /**
     * Stores the plain session key Base64-encoded. When the request carries an encrypt key it is
     * resolved through CachedCustomerEcnryptKeyProvider; otherwise the key is fetched by the
     * request token from CachedCustomerEncryptKeyStorage.
     */
    public static void decryptKey(EBBaseRequest request) {
        if (!StringUtils.isEmpty(request.getEncryptKey())) {
            request.setEncryptKey(org.bouncycastle.util.encoders.Base64.toBase64String(CachedCustomerEcnryptKeyProvider.getInstance().getEncryptKey(request.getEncryptKey())));
        } else {
            request.setEncryptKey(org.bouncycastle.util.encoders.Base64.toBase64String(CachedCustomerEncryptKeyStorage.getInstance().getDecryptKey(request.getToken())));
        }
    }

    /**
     * A request without sign data returns true with its key and data untouched. A verified AES
     * request has its session key RSA-decrypted and then its data AES-decrypted, in that order,
     * because getAESDecrypt needs the plain key. A failed AES request returns false but still
     * decrypts the key, leaving it in plain form on the request; getDecryptSkey throws if that
     * decryption fails.
     */
    public static boolean decryptAndVerifyEBSecurityRequest(EBServiceRequest request) {
        if (!StringUtils.isEmpty(request.getSignData())) {
            if (verifyRequest(request)) {
                if (!StringUtils.isEmpty(request.getEncryptAlgorithm()) && "AES".equalsIgnoreCase(request.getEncryptAlgorithm())) {
                    getDecryptSkey(request);
                    getAESDecrypt(request);
                }
                return true;
            } else {
                if ("AES".equalsIgnoreCase(request.getEncryptAlgorithm())) {
                    getDecryptSkey(request);
                }
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Does nothing unless the request uses AES. It copies the request's plain session key onto the
     * response, AES-encrypts the response data with it, and then replaces the key with its RSA
     * encryption under the customer's public key. On a cache miss the public key comes from the
     * database customer info and is cached only when present. Without a public key or a session
     * key, the response key is set to null and the data stays unencrypted.
     */
    public static void encryptResponse(EBServiceRequest request, EBServiceResponse response) {
        if (!StringUtils.isEmpty(request.getEncryptAlgorithm()) && "AES".equalsIgnoreCase(request.getEncryptAlgorithm())) {
            byte[] publicKey;
            String key = ebPrefix + request.getCustomerID();
            String publicKeyStr = CosmicCache.get(key);
            if (StringUtils.isEmpty(publicKeyStr)) {
                CustomerInfo customerInfo = new DataBaseCustomerInfoProvider().getCustomerInfoByCustomID(request.getCustomerID());
                publicKey = customerInfo.getPublicKey();
                if (publicKey != null) {
                    publicKeyStr = Base64.getEncoder().encodeToString(publicKey);
                    CosmicCache.putIfAbsentWithExpire(key, publicKeyStr, 20, TimeUnit.MINUTES);
                } else {
                    logger.warn("租户{}未配置CA公钥证书，请检查租户号是否正确或上传CA证书", request.getCustomerID());
                }
            } else {
                publicKey = Base64.getDecoder().decode(publicKeyStr);
            }
            if (publicKey != null && !StringUtils.isEmpty(request.getEncryptKey())) {
                response.setEncryptKey(request.getEncryptKey());
                // Must run before setEncryptSKey, which overwrites the response key with its RSA
                // ciphertext.
                setAESEncrypt(response);
                setEncryptSKey(response, publicKey);
            } else {
                response.setEncryptKey(null);
            }
        }
    }


    /**
     * When any encrypt algorithm is set, the key is resolved first because decryptReqeust needs
     * it, then the data is decrypted; verification against customID runs only after both.
     */
    public static boolean decryptAndVerifyEBSecurityRequest(EBServiceRequest request, String customID) {
        if (!StringUtils.isEmpty(request.getEncryptAlgorithm())) {
            decryptKey(request);
            decryptReqeust(request);
        }
        return verifyRequest(request, customID);
    }

    /**
     * Response counterpart of encryptKey(request): RSA-encrypts the response key with the named
     * customer's public-key encrypter.
     */
    public static void encryptKey(EBServiceResponse response, String customerID) {

        IEncrypt rsaEncrypt = EBSecurityProviderFactory.getInstance().getCustomerPublicKeyEncrypt(customerID);
        response.setEncryptKey(rsaEncrypt.encrypt(response.getEncryptKey().getBytes()));
    }

    /**
     * 使用会话密钥（AES）加密响应数据
     */
    public static void setAESEncrypt(EBServiceResponse response) {
        String data = response.getData();
        String skey = response.getEncryptKey();
        // A null key leaves the data in plain text, with only an error logged.
        if (null == skey) {
            logger.error("AES密钥为空");
            return;
        }
        // Without a version, the AES key comes from a SHA1PRNG seeded with the session key's
        // bytes; getAESDecrypt derives it with identical steps, so the same key string gives the
        // same AES key on both sides. The output is Base64 AES/ECB ciphertext.
        if (StringUtils.isEmpty(response.getVersion())) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
                secureRandom.setSeed(skey.getBytes());
                keyGenerator.init(secureRandom);
                SecretKey secretKey = keyGenerator.generateKey();
                byte[] byteKey = secretKey.getEncoded();
                Key key = new SecretKeySpec(byteKey, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // getBytes() uses the platform default charset, as does the new String in
                // getAESDecrypt.
                byte[] result = cipher.doFinal(data.getBytes());
                data = org.apache.commons.codec.binary.Base64.encodeBase64String(result);
                logger.info("加密后：" + data);
                response.setData(data);
            } catch (Exception e) {
            }
        } else {
            // Versioned responses are encrypted by the AESCipherSecurity bean using the session
            // key string.
            AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
            data = security.encryptAES(data,skey);
            response.setData(data);
        }
    }

    /**
     * Replaces the response's session key with its Base64 RSA encryption under the customer's
     * X.509-encoded public key. Versioned responses use OAEP with MD5 and MGF1; unversioned ones
     * use the provider default for "RSA". This is the same choice getDecryptSkey makes. Any
     * failure logs the error and sets the key to null.
     */
    public static void setEncryptSKey(EBServiceResponse response, byte[] publicKey) {
        String sKey = response.getEncryptKey();
        try {
            RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithMD5AndMGF1Padding");
            if (StringUtils.isEmpty(response.getVersion())) {
                cipher = Cipher.getInstance("RSA");
            }
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            sKey = org.apache.commons.codec.binary.Base64.encodeBase64String(cipher.doFinal(sKey.getBytes("UTF-8")));
            response.setEncryptKey(sKey);
        } catch (Exception e) {
            logger.error("会话密钥加密失败", e);
            response.setEncryptKey(null);
        }
    }

    /**
     * Inbound inverse of setEncryptSKey: Base64-decodes the request key and decrypts it with this
     * server's PKCS#8 private key, choosing padding by version in the same way, then stores the
     * plain key. A null key fails at getBytes. Any failure nulls the key and throws
     * SecurityUnhandleException, so callers never continue with the encrypted value.
     */
    public static void getDecryptSkey(EBBaseRequest request) {
        String sKey = request.getEncryptKey();
        try {
            byte[] inputByte = org.apache.commons.codec.binary.Base64.decodeBase64(sKey.getBytes("UTF-8"));
            byte[] privateKey = SpringContextUtil.getBean(EBKeyProvider.class).getPrivateKey().getEncoded();
            RSAPrivateKey priKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithMD5AndMGF1Padding");
            if (StringUtils.isEmpty(request.getVersion())) {
                cipher = Cipher.getInstance("RSA");
            }
            cipher.init(Cipher.DECRYPT_MODE, priKey);
            sKey = new String(cipher.doFinal(inputByte));
            request.setEncryptKey(sKey);
        } catch (Exception e) {
            request.setEncryptKey(null);
            throw new SecurityUnhandleException(e);
        }
    }

    /**
     * Reverses setAESEncrypt using the plain key left by getDecryptSkey. Unversioned requests
     * re-derive the AES key from a SHA1PRNG seeded with the key string and decrypt Base64 AES/ECB
     * data, rethrowing any error as SecurityUnhandleException. Versioned requests use
     * AESCipherSecurity. Only the decrypted length is logged.
     */
    public static void getAESDecrypt(EBBaseRequest request) {
        String data = request.getData();
        String skey = request.getEncryptKey();
        if (StringUtils.isEmpty(request.getVersion())) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
                secureRandom.setSeed(skey.getBytes());
                keyGenerator.init(secureRandom);
                SecretKey secretKey = keyGenerator.generateKey();
                byte[] byteKey = secretKey.getEncoded();
                Key key = new SecretKeySpec(byteKey, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] result = cipher.doFinal(org.apache.commons.codec.binary.Base64.decodeBase64(data.getBytes("UTF-8")));
                data = new String(result);
                logger.info("解密后数据长度：" + data.length());
                request.setData(data);
            } catch (Exception e) {
                throw new SecurityUnhandleException(e);
            }
        } else {
            AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
            data = security.decryptAES(data, skey);
            request.setData(data);
        }
    }

}
