/*
 * Holds bank-level parameters in an in-memory map and reads them back as strings, or parsed as
 * int, float or boolean. Values are loaded with setBankParameter or setBankParameters before they
 * are read. Every typed getter goes through getBankParameter, which turns a missing or empty value
 * into an empty string and logs a warning.
 */
package kd.ebg.receipt.common.framework.conf;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class ParameterImpl implements IParameter {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ParameterImpl.class);

    /**
     * A later put under the same key overwrites the earlier value. Values may be null, which
     * getBankParameter treats like a missing key.
     */
    private Map<String, String> bankParameters = Maps.newHashMapWithExpectedSize(16);


    public void setBankParameter(String key, String value) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("银行参数 key 不能为null", "ParameterImpl_0", "ebg-receipt-common"));
        bankParameters.put(key, value);
    }

    public void setBankParameters(Map<String, String> parameters) {
        Preconditions.checkNotNull(parameters, ResManager.loadKDString("传入的参数不能为null", "ParameterImpl_1", "ebg-receipt-common"));
        bankParameters.putAll(parameters);
    }

    @Override
    public String getBankParameter(String key) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("传入的参数名不能为null", "ParameterImpl_2", "ebg-receipt-common"));
        String value = bankParameters.get(key);
        if (Strings.isNullOrEmpty(value)) {
            logger.warn("参数配置 [{}] 的值为空", key);
            value = "";
        }
        return value;
    }

    @Override
    public int getBankParameterAsInt(String key) {
        // A missing or empty parameter reaches parseInt as an empty string and throws
        // NumberFormatException, as does any non-numeric text.
        return Integer.parseInt(getBankParameter(key));
    }

    @Override
    public float getBankParameterAsFloat(String key) {
        // Float parsing has the same rule: an empty or non-numeric value throws
        // NumberFormatException.
        return Float.parseFloat(getBankParameter(key));
    }

    @Override
    public boolean getBankParameterAsBoolean(String key) {
        // Never throws on content: anything other than "true" in any letter case, an empty value
        // included, yields false.
        return Boolean.parseBoolean(getBankParameter(key));
    }
}
