/*
 * Wraps the DCCryptor calls used on the SM path: signing text with the user or platform private
 * key, and encrypting or decrypting with the stored symmetric key. Private keys come
 * Base64-encoded from GetStore, while the symmetric key string's own bytes are used directly.
 * Every call derives the same 16-byte value from the login name in getID_IV, which serves both as
 * the signing ID and as the CBC IV, so requests and responses depend on the lgnnam bank parameter.
 * Signatures and ciphertext are returned as Base64 text.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.Security;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SMUtil {


    static {
        // Registers Bouncy Castle once per JVM when no provider named BC is present, before any
        // method of this class runs.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static String signUser(String content) {
        try {
            String privkey = GetStore.getRSA();
            // The empty-key exception is thrown inside the try, so the catch below rewraps it like
            // any other failure.
            if (StringUtils.isEmpty(privkey)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("用户私钥文件内容为空", "SMUtil_0", "ebg-receipt-banks-cmb-opa", new Object[0]));
            }
            byte[] signature1 = DCCryptor.CMBSM2SignWithSM3(getID_IV(), Base64.decode(privkey), content.getBytes("UTF-8"));
            String sigdat1 = Base64.encode(signature1);
            return sigdat1;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public static String signKingdee(String content) {
        try {
            String privkey = GetStore.getPlateFormRSA();
            if (StringUtils.isEmpty(privkey)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("平台密钥文件内容为空", "SMUtil_1", "ebg-receipt-banks-cmb-opa", new Object[0]));
            }
            // Same steps as signUser, but with the platform key from GetStore.getPlateFormRSA;
            // MsgPacker calls it on the user signature text in SaaS mode.
            byte[] signature1 = DCCryptor.CMBSM2SignWithSM3(getID_IV(), Base64.decode(privkey), content.getBytes("UTF-8"));
            String sigdat1 = Base64.encode(signature1);
            return sigdat1;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public static String encrypt(String content) {
        try {
            String key = GetStore.getAES();
            if (StringUtils.isEmpty(key)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("对称密钥文件内容为空", "SMUtil_2", "ebg-receipt-banks-cmb-opa", new Object[0]));
            }
            // The key bytes come from getBytes() with the platform default charset, not from
            // Base64 decoding as the private keys above do.
            byte[] enInput = DCCryptor.CMBSM4EncryptWithCBC(key.getBytes(), getID_IV(), content.getBytes("UTF-8"));
            String req = Base64.encode(enInput);
            return req;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }

    }

    public static String deCipher(String content) {
            String key = GetStore.getAES();
            if (StringUtils.isEmpty(key)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("对称密钥文件内容为空", "SMUtil_2", "ebg-receipt-banks-cmb-opa", new Object[0]));
            }
            // Unlike encrypt there is no try block: Base64 or decryption failures reach the caller
            // exactly as thrown, while an empty key gives the service exception above.
            String enInput = byteToString(DCCryptor.CMBSM4DecryptWithCBC(key.getBytes(), getID_IV(), Base64.decode(content)), "UTF-8");
            return enInput;
    }

    // 登录名补足16位后作为ID/IV
    private static byte[] getID_IV() throws EBServiceException {
        String uid = RequestContextUtils.getBankParameterValue("lgnnam");
        // Pads with sixteen zeros and keeps the first 16 characters: lgnnam abc gives abc followed
        // by thirteen zeros, a 20-character name is cut to 16, and a null name gives
        // null000000000000; the byte array is 16 long only when those characters are single-byte
        // in the default charset.
        String userid = uid + "0000000000000000";
        return userid.substring(0, 16).getBytes();
    }


    public static String byteToString(byte[] bytes, String charsetName) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
        byteBuffer.put(bytes);
        byteBuffer.flip();
        // Charset.forName throws for an unknown name; malformed input bytes are replaced by the
        // charset's replacement character rather than rejected.
        Charset charset = Charset.forName(charsetName);
        CharBuffer charBuffer = charset.decode(byteBuffer);
        char[] chars = charBuffer.array();
        StringBuilder sb = new StringBuilder();
        // 只取已解码的字符，数组后部可能是未使用的空位
        for (int i = 0; i < charBuffer.limit(); i++) {
            sb.append(chars[i]);
        }
        return sb.toString();
    }

}
