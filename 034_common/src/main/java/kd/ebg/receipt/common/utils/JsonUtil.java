/*
 * Converts objects to and from JSON text with fastjson. Both serializers write null lists as [],
 * null booleans as false and null strings as "". toJson pretty-prints, while toJsonLine writes a
 * single line. fromJson and json2Obj both call parseObject, and json2Array parses a JSON array
 * into a typed list.
 */
package kd.ebg.receipt.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

public class JsonUtil {
    public static <T> String toJson(T t) {
        return JSON.toJSONString(t, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteNullListAsEmpty,
                SerializerFeature.WriteNullBooleanAsFalse,
                SerializerFeature.WriteNullStringAsEmpty);
    }

    public static <T> String toJsonLine(T t) {
        return JSON.toJSONString(t,
                SerializerFeature.WriteNullListAsEmpty,
                SerializerFeature.WriteNullBooleanAsFalse,
                SerializerFeature.WriteNullStringAsEmpty);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> T json2Obj(String jsonStr, Class<T> tClass) {
        return JSON.parseObject(jsonStr, tClass);
    }

    public static <T> List<T> json2Array(String jsonStr, Class<T> tClass) {
        return JSON.parseArray(jsonStr, tClass);
    }
}
