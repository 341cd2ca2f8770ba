/*
 * Handles RSA keys and SHA256withRSA signatures for the non-SM path. Signing loads a Base64 PKCS#8
 * private key from GetStore, the user key via getRSA or the platform key via getPlateFormRSA. It
 * signs the UTF-8 text and returns the signature as Base64; MsgPacker uses the one-argument
 * encryptAES256Str for the user signature. The two verify methods check a signature against the
 * bank public key from GetStore.getBank, given as Base64 X.509. Failures are rethrown as service
 * exceptions carrying the original message and cause.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

public class SignWithRSA {
    private static PrivateKey privateKey;


    /**
     * A type of PKCS in any letter case selects a PKCS#8 spec, and the only caller shown passes
     * PKCS; a null type throws inside the try and is wrapped like a bad key.
     */
    public static PrivateKey getPrivateKeyFromBytes(String crtBase64, String type) {
        try {
            byte[] baKey = Base64.decode(crtBase64);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(type.equalsIgnoreCase("PKCS") ? new PKCS8EncodedKeySpec(baKey) : new X509EncodedKeySpec(baKey));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取私钥失败%s", "SignWithRSA_6", "ebg-receipt-banks-cmb-opa", new Object[0]), new Object[]{e.getMessage()}), e);
        }
    }


    /**
     * Returns false when the signature simply does not match; an exception means the key or
     * signature bytes could not be used at all.
     */
    public static boolean signRsa2048Verify(byte[] baSource, byte[] baSignature) {
        String pubKeystr = GetStore.getBank();
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(pubKeystr));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(keySpec);
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initVerify(key);
            signature.update(baSource);
            return signature.verify(baSignature);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("验签失败%s", "SignWithRSA_7", "ebg-receipt-banks-cmb-opa", new Object[0]), new Object[]{e.getMessage()}), e);
        }
    }


    /**
     * Same check as signRsa2048Verify, but takes the signed text, encoded as UTF-8 here, and the
     * signature as a Base64 string.
     */
    public static boolean verify(String strToSign, String strSign) {
        String pubKeystr = GetStore.getBank();
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(pubKeystr);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initVerify(pubKey);
            signature.update(strToSign.getBytes("UTF-8"));

            boolean bverify = signature.verify(Base64.decode(strSign));
            return bverify;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("验签失败:%s", "SignWithRSA_8", "ebg-receipt-banks-cmb-opa", new Object[0]), new Object[]{e.getMessage()}), e);
        }
    }


    /**
     * Signs content with the user RSA key: the key is loaded, an empty one is rejected with its
     * own message, and the two-argument overload does the signing.
     */
    public static String encryptAES256Str(String content) {
        String privateKeystr = GetStore.getRSA();
        if (StringUtils.isEmpty(privateKeystr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("找不到RSA密钥", "SignWithRSA_3", "ebg-receipt-banks-cmb-opa", new Object[0]));
        }
        return encryptAES256Str(privateKeystr, content);
    }


    /**
     * The key is parsed again from Base64 text on every call; the result is the Base64 of the raw
     * SHA256withRSA signature bytes.
     */
    public static String encryptAES256Str(String privateKeyStr, String content) {
        try {
            PrivateKey privateKey = getPrivateKeyFromBytes(privateKeyStr, "PKCS");
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initSign(privateKey);
            signature.update(content.getBytes("UTF-8"));
            return Base64.encode(signature.sign());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败%s", "SignWithRSA_9", "ebg-receipt-banks-cmb-opa", new Object[0]), new Object[]{e.getMessage()}), e);
        }
    }


    /**
     * Same as the one-argument encryptAES256Str but with the platform key from
     * GetStore.getPlateFormRSA and its own empty-key message.
     */
    public static String encryptPlateFormRsaStr(String content) {
        String privateKeystr = GetStore.getPlateFormRSA();
        if (StringUtils.isEmpty(privateKeystr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("找不到平台RSA密钥", "SignWithRSA_5", "ebg-receipt-banks-cmb-opa", new Object[0]));
        }
        return encryptAES256Str(privateKeystr, content);
    }

    public static byte[] encryptAES256( String content, byte[] bytePassword) {
        try {
            // Asks for the BC provider by name without registering it: it must already be
            // installed, for example by SMUtil's static block or SignWithAES.getAESCipher, or
            // getInstance fails and the error is wrapped below.
            Cipher cipherInstance = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            SecretKeySpec key = new SecretKeySpec(bytePassword, "AES");
            cipherInstance.init(1, key);
            byte[] byteContent = content.getBytes("UTF-8");
            return cipherInstance.doFinal(byteContent);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
    }
}
