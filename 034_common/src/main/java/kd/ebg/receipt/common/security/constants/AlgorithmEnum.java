package kd.ebg.receipt.common.security.constants;

/**
 * 加密、签名算法名称，EBSecurityCatalog 以 getAlgorithm() 为键注册实现类。
 * SHA1withRAS keeps its original spelling as the constant name; its algorithm is SHA1withRSA.
 */
public enum AlgorithmEnum {
    /**
     * The getAlgorithm() strings are the catalog's lookup keys, so changing one breaks every
     * caller that passes the old string.
     */
    AES("AES"),
    DES("DES"),
    DESede("DESede"),
    RSA("RSA"),
    /**
     * This key is a full transformation string, not a bare algorithm name.
     */
    RSANoPadding("RSA/ECB/NoPadding"),
    SHA1withRAS("SHA1withRSA"),
    SHA1withDSA("SHA1withDSA");

    private String algorithm;

    AlgorithmEnum(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
