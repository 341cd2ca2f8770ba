/*
 * Reformats a compact JSON object string into indented text, keeping keys whose value is null and
 * writing dates in a date format rather than as numbers.
 */
package kd.ebg.receipt.mservice.facade.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class CommonUtils {


    public static   String prettyJson(String reqJson){
     // The input must hold a JSON object, not an array or a bare value.
     JSONObject object= JSONObject. parseObject(reqJson);
        String prettyJson =JSON.toJSONString(object,SerializerFeature.PrettyFormat ,
                SerializerFeature.WriteMapNullValue ,
                SerializerFeature.WriteDateUseDateFormat );
        return prettyJson;
    }
}
