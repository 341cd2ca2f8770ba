package kd.ebg.receipt.business.detail.utils;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.model.DetailInfo;

/**
 * Keeps bank-specific extra fields of a transaction detail as entries of the detail's JSON.
 */
public class DetailSysFiled {

    public static void set(DetailInfo detail, String key, String value) {
        // An empty JSON starts a new object. Otherwise the existing entries are kept and an entry
        // with the same key is overwritten.
        JSONObject json = EBGStringUtils.isEmpty(detail.getJson()) ? new JSONObject() : JSONObject.parseObject(detail.getJson());
        json.put(key, value);
        detail.setJson(json.toJSONString());
    }
}
