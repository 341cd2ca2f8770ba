package kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The bank's national-cipher (GM) helper: SM2 signatures over SM3 and SM4 in CBC mode.
 * <ul>
 * <li>SM2: curve sm2p256v1; the private key is the 32-byte scalar d; the signer's ID is the given id; the signature is
 * r and s, 32 bytes each (64 bytes).</li>
 * <li>SM4: 16-byte key and IV, CBC with PKCS#7 padding.</li>
 * </ul>
 */
public class DCCryptor {

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

    static {
        // Registers the provider at most once per JVM; sm4 looks it up by name.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static byte[] CMBSM2SignWithSM3(byte[] id, byte[] privKey, byte[] msg) throws CryptoException {
        ECDomainParameters domain = new ECDomainParameters(SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());
        // Key bytes are read as an unsigned big-endian integer, so a leading zero byte does not
        // change the key.
        ECPrivateKeyParameters key = new ECPrivateKeyParameters(new BigInteger(1, privKey), domain);
        // PlainDSAEncoding gives fixed-width r||s, not DER.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        // ParametersWithRandom supplies a default SecureRandom for the nonce, so signing the same
        // message twice gives different signatures.
        signer.init(true, new ParametersWithID(new ParametersWithRandom(key), id));
        signer.update(msg, 0, msg.length);
        return signer.generateSignature();
    }

    public static byte[] CMBSM4EncryptWithCBC(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        return sm4(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public static byte[] CMBSM4DecryptWithCBC(byte[] key, byte[] iv, byte[] data) {
        try {
            return sm4(Cipher.DECRYPT_MODE, key, iv, data);
        } catch (GeneralSecurityException e) {
            // Decryption failures such as a wrong key or bad padding come out as unchecked
            // IllegalArgumentException. Encryption declares the checked exception instead.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static byte[] sm4(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        // A new Cipher is created on each call because Cipher instances are not thread-safe.
        Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);
        cipher.init(mode, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
