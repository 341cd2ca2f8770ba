/*
 * Maps algorithm names to the classes that implement encryption and signing, in two static maps
 * filled with built-in entries when the class loads. Callers look up a class by name and get null
 * when nothing is registered under it. Registering under a name that is already present replaces
 * the earlier class, so built-in entries can be overridden. The maps hold classes, not instances,
 * so creating an encrypter or signer is left to the caller.
 */
package kd.ebg.receipt.common.security.register;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.security.atomic.ISignature;
import kd.ebg.receipt.common.security.constants.AlgorithmEnum;
import kd.ebg.receipt.common.security.impl.AESEBEncrypt;
import kd.ebg.receipt.common.security.impl.DESEBEncrypt;
import kd.ebg.receipt.common.security.impl.DESedeEBEncrypt;
import kd.ebg.receipt.common.security.impl.DSAEBSignature;
import kd.ebg.receipt.common.security.impl.RSAEBEncrypt;
import kd.ebg.receipt.common.security.impl.RSAEBSignature;
import kd.ebg.receipt.common.security.impl.RSANoPaddingEncrypt;

/**
 * 算法注册类,可以进行相关算法注册
 */
public class EBSecurityCatalog {

    //注册秘密算法
    private static Map<String, Class<? extends IEncrypt>> EBEncryptStore = Maps.newHashMapWithExpectedSize(16);

    //注册签名算法
    private static Map<String, Class<? extends ISignature>> EBSignatureStore = Maps.newHashMapWithExpectedSize(16);

    static {
        // Keys are the enum's getAlgorithm() strings, and HashMap matching is exact, so a lookup
        // must pass the same string with the same case.
        EBEncryptStore.put(AlgorithmEnum.AES.getAlgorithm(), AESEBEncrypt.class);
        EBEncryptStore.put(AlgorithmEnum.DES.getAlgorithm(), DESEBEncrypt.class);
        EBEncryptStore.put(AlgorithmEnum.DESede.getAlgorithm(), DESedeEBEncrypt.class);
        // Signature entries go in a separate map, so the same name can be registered once as an
        // encrypter and once as a signer without either replacing the other.
        EBSignatureStore.put(AlgorithmEnum.SHA1withRAS.getAlgorithm(), RSAEBSignature.class);
        EBSignatureStore.put(AlgorithmEnum.SHA1withDSA.getAlgorithm(), DSAEBSignature.class);
        EBEncryptStore.put(AlgorithmEnum.RSA.getAlgorithm(), RSAEBEncrypt.class);
        EBEncryptStore.put(AlgorithmEnum.RSANoPadding.getAlgorithm(), RSANoPaddingEncrypt.class);
    }

    public static void registerEncrypt(String algorithm, Class<IEncrypt> encrypterClass) {
        EBEncryptStore.put(algorithm, encrypterClass);
    }

    public static void registerSignature(String algorithm, Class<ISignature> signaturerClass) {
        EBSignatureStore.put(algorithm, signaturerClass);
    }

    public static Class<? extends IEncrypt> getEncrypt(String algorithm) {
        return EBEncryptStore.get(algorithm);
    }

    public static Class<? extends ISignature> getSignature(String algorithm) {
        return EBSignatureStore.get(algorithm);
    }
}
