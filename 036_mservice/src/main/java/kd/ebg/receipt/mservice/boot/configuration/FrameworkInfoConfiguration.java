/*
 * Gathers framework-level information through the injected contributor and stores its details as a
 * JSON string under one fixed key in a static map shared by all instances. getFrameworkInfoMap
 * returns null until frameworkInfoToMap or setFrameworkInfoToMap has run, and each of those calls
 * replaces the map with a new one. getFrameworkInfo builds a fresh Info on every call and leaves
 * the stored map untouched.
 */
package kd.ebg.receipt.mservice.boot.configuration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;

import kd.ebg.receipt.common.framework.info.FrameworkInfoContributor;
import kd.ebg.receipt.common.framework.info.Info;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * 记录运维监控，框架层面的信息
 *
 */
@Configuration
public class FrameworkInfoConfiguration {

    @Autowired
    private FrameworkInfoContributor contributor;

    public final static String BANK_FRAMEWORK_INFO_KEY = "eb_frameworkInfos_receipt";
    private static Map<String, String> frameworkInfoMap;

    public Map<String, String> frameworkInfoToMap() {
        Info.Builder builder = new Info.Builder();
        contributor.contribute(builder);
        Info info = builder.build();
        return setFrameworkInfoToMap(info);
    }

    public static Map<String, String> setFrameworkInfoToMap(Info info) {
        // A capacity of 1 fits the single entry this map ever holds.
        frameworkInfoMap = new HashMap<>(1);
        // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
        // as $ref references, so the stored string is plain JSON.
        frameworkInfoMap.put(BANK_FRAMEWORK_INFO_KEY,
                JSON.toJSONString(info.getDetails(), SerializerFeature.DisableCircularReferenceDetect));

        return frameworkInfoMap;
    }

    /**
     * Rebuilds the Info from the contributor on each call, so it can differ from the snapshot held
     * in the map.
     */
    public Info getFrameworkInfo(){
        Info.Builder builder = new Info.Builder();
        contributor.contribute(builder);
        Info info = builder.build();
        return info;
    }

    public Map<String, String> getFrameworkInfoMap() {
        return frameworkInfoMap;
    }
}
