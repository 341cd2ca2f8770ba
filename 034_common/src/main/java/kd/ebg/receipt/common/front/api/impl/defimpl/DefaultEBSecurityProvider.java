/*
 * Implements IEBSecurityProvider from inputs fixed at construction: a customer lookup and the EB
 * key pair. Every method builds a new object through EBSecurityFactory.INSTANCE, taking the
 * algorithm name from the request. getSignature looks the customer up on each call, while
 * getResponseSignature uses only the EB keys.
 */
package kd.ebg.receipt.common.front.api.impl.defimpl;

import java.util.Base64;

import kd.ebg.receipt.common.entity.api.EBBaseRequest;
import kd.ebg.receipt.common.front.api.biz.ICustomerInfoProvider;
import kd.ebg.receipt.common.front.api.biz.IEBSecurityProvider;
import kd.ebg.receipt.common.front.api.domain.CustomerInfo;
import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.security.atomic.ISignature;
import kd.ebg.receipt.common.security.impl.EBSecurityFactory;

/**
 * Security objects for one customer's requests: the request's session key (Base64 text in
 * encryptKey, already unwrapped) for the data, the customer's public key to verify and the EB
 * private key to sign.
 */
public class DefaultEBSecurityProvider implements IEBSecurityProvider {

    private final ICustomerInfoProvider customerInfoProvider;

    private final byte[] ebPrivateKey;

    private final byte[] ebPublicKey;

    public DefaultEBSecurityProvider(ICustomerInfoProvider customerInfoProvider, byte[] ebPrivateKey, byte[] ebPublicKey) {
        this.customerInfoProvider = customerInfoProvider;
        this.ebPrivateKey = ebPrivateKey;
        this.ebPublicKey = ebPublicKey;
    }

    @Override
    public IEncrypt getEncrypt(EBBaseRequest request) {
        // Invalid Base64 text makes decode throw IllegalArgumentException. The same decoded key is
        // then passed twice, once as the encrypt key and once as the decrypt key.
        byte[] sessionKey = Base64.getDecoder().decode(request.getEncryptKey());
        return EBSecurityFactory.INSTANCE.getEBEncrypt(request.getEncryptAlgorithm(), sessionKey, sessionKey);
    }

    @Override
    public ISignature getSignature(EBBaseRequest request) {
        CustomerInfo info = customerInfoProvider.getCustomerInfoByID(request.getCustomerID());
        return EBSecurityFactory.INSTANCE.getEBSignature(request.getSignAlgorithm(), ebPrivateKey, info.getPublicKey());
    }

    @Override
    public ISignature getResponseSignature(EBBaseRequest request) {
        // Both keys are the EB pair, so responses are signed with the EB private key and checked
        // against the EB public key, with no customer lookup.
        return EBSecurityFactory.INSTANCE.getEBSignature(request.getSignAlgorithm(), ebPrivateKey, ebPublicKey);
    }
}
