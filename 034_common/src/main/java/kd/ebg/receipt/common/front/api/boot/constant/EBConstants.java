package kd.ebg.receipt.common.front.api.boot.constant;

import kd.ebg.receipt.common.security.constants.AlgorithmEnum;

/**
 * 银企前置接口常量。
 */
public interface EBConstants {

    /**
     * 客户/银企公私钥加解密会话密钥所用算法
     */
    String KEY_ENCRYPT_ALGORITHM = AlgorithmEnum.RSA.getAlgorithm();
}
