/*
 * Declares a logger and two static ProxySignature fields, one for signing and one for verifying,
 * both starting as null.
 */
package kd.ebg.receipt.common.security.utils;

import kd.ebg.receipt.common.framework.communication.util.ProxySignature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 支付签名类
 */
public class PaySignature {
    private static final Logger logger = LoggerFactory.getLogger(PaySignature.class);

    private static ProxySignature signature = null;

    private static ProxySignature verifySignature = null;

}
