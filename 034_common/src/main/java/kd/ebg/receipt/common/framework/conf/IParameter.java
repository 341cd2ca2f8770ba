package kd.ebg.receipt.common.framework.conf;

/**
 * Read access to bank-level parameters by key.
 */
public interface IParameter {


    /**
     * 获取银行级参数
     * @param key 参数KEY
     * @return 参数值
     */
    String getBankParameter(String key);

    /**
     * 获取银行级参数，转成 int 类型
     * @param key 参数KEY
     * @return 参数值
     */
    int getBankParameterAsInt(String key);


    /**
     * 获取银行级参数，转成 float 类型
     * @param key 参数KEY
     * @return 参数值
     */
    float getBankParameterAsFloat(String key);

    /**
     * 获取银行级参数，转成 boolean 类型
     * @param key 参数KEY
     * @return 参数值
     */
    boolean getBankParameterAsBoolean(String key);


}
