/*
 * Looks up the class registered in EBSecurityCatalog for an algorithm name and instantiates it by
 * reflection as an IEncrypt or ISignature. Both public methods share newInstance, which requires a
 * constructor taking two byte arrays. A missing registration, a missing constructor or a failing
 * constructor each ends in an exception.
 */
package kd.ebg.receipt.common.security.impl;

import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.security.atomic.ISignature;
import kd.ebg.receipt.common.security.exception.SecurityUnhandleException;
import kd.ebg.receipt.common.security.register.EBSecurityCatalog;

/**
 * Builds the encrypt/signature objects registered in {@link EBSecurityCatalog}. Every registered
 * class takes the keys as {@code (byte[] privateKey, byte[] publicKey)}; a symmetric cipher uses
 * whichever of the two is given as its secret key.
 */
public enum EBSecurityFactory {

    INSTANCE;

    public IEncrypt getEBEncrypt(String algorithm, byte[] privateKey, byte[] publicKey) {
        return newInstance(EBSecurityCatalog.getEncrypt(algorithm), algorithm, privateKey, publicKey);
    }

    public ISignature getEBSignature(String algorithm, byte[] privateKey, byte[] publicKey) {
        return newInstance(EBSecurityCatalog.getSignature(algorithm), algorithm, privateKey, publicKey);
    }

    private <T> T newInstance(Class<? extends T> clazz, String algorithm, byte[] privateKey, byte[] publicKey) {
        // An unregistered name yields no class; the error is reported in a localised message
        // naming the algorithm.
        if (clazz == null) {
            throw new SecurityUnhandleException(String.format(ResManager.loadKDString("不支持的安全算法：%s",
                    "EBSecurityFactory_0", "ebg-receipt-common"), algorithm));
        }
        try {
            return clazz.getConstructor(byte[].class, byte[].class).newInstance(privateKey, publicKey);
        } catch (InvocationTargetException e) {
            // Unwrapping keeps the constructor's own runtime exception, such as a
            // SecurityUnhandleException from an unparsable key, instead of the reflection wrapper;
            // a checked cause is wrapped instead.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new SecurityUnhandleException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new SecurityUnhandleException(e);
        }
    }
}
