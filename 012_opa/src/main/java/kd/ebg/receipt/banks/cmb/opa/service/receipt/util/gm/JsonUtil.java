/*
 * Builds the JSON request envelope for bank calls and serializes it with every object's keys
 * sorted, so the same content always gives the same text. An envelope is {request:{head,body},
 * signature:{sigdat,sigtim}}, and sigdat starts as a placeholder. getOrigStr yields the text with
 * that placeholder. getFinallyStr and getPlateFromFinallyStr write the given signature values into
 * the same signature object and serialize again.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cmb.opa.BankBusinessConfig;
import kd.ebg.receipt.common.core.utils.DateTimeUtils;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

public class JsonUtil {

    /**
     * reqid is the current time to the millisecond (17 digits, yyyyMMddHHmmssSSS) followed by seq.
     * For example, seq "01" gives a 19-character reqid. userid is read from the lgnnam bank
     * parameter, and insplat is added only in SaaS cloud mode.
     */
    public static JSONObject getHead(String code, String seq) {
        JSONObject head = new JSONObject();
        head.put("funcode", code);
        String datestr = DateTimeUtils.format(new Date(), "yyyyMMddHHmmssSSS");
        head.put("reqid", datestr + seq);
        String loginName = RequestContextUtils.getBankParameterValue("lgnnam");
        head.put("userid", loginName);
        if (BankBusinessConfig.isSaasCloud()) {
            head.put("insplat", "KINGDEE");
        }
        head.put("userid", loginName);
        return head;
    }

    public static JSONObject getSignature() {
        JSONObject signature = new JSONObject();
        // The placeholder is what getOrigStr restores before serializing the text to be signed.
        signature.put("sigdat", "__signature_sigdat__");
        signature.put("sigtim", DateUtil.formatDateTime(new Date()));
        return signature;
    }

    /**
     * The insertion order of body and head does not matter, because serialJsonOrdered sorts keys
     * when the envelope is written out.
     */
    public static JSONObject getrequest(JSONObject head, JSONObject body) {
        JSONObject request = new JSONObject();
        JSONObject object = new JSONObject();
        object.put("body", body);
        object.put("head", head);
        request.put("request", object);
        request.put("signature", getSignature());
        return request;
    }

    public static String getJsonStr(JSONObject request) {
        // Every whitespace character is removed, including those inside string values, so a value
        // "A B" is emitted as "AB".
        String jsonStr = request.toJSONString().replaceAll("\\n", "").replaceAll("\\s", "");
        return jsonStr;
    }

    /**
     * This mutates the passed request's signature object, so later serializations of the same
     * object also carry data as sigdat.
     */
    public static String getFinallyStr(JSONObject request, String data) {
        JSONObject signature = request.getJSONObject("signature");
        signature.put("sigdat", data);

        String str = serialJsonOrdered(request);
        return str;
    }

    public static String getPlateFromFinallyStr(JSONObject request, String sigdat, String paltsigdat) {
        JSONObject signature = request.getJSONObject("signature");
        signature.put("sigdat", sigdat);
        // 占位键名排序位于sigdat、sigtim之后，序列化后再替换为paltsigdat
        signature.put("ypaltsigdatabcdefgflag", paltsigdat);
        String str = serialJsonOrdered(request);
        // String.replace swaps every literal occurrence of the placeholder. The result lists
        // sigdat, sigtim and then paltsigdat, whereas sorting the real name would have put
        // paltsigdat first, since "p" sorts before "s".
        str = str.replace("ypaltsigdatabcdefgflag", "paltsigdat");
        return str;
    }

    /**
     * sigdat is reset to the placeholder, so a request already given a real signature still
     * serializes back to the text that was signed.
     */
    public static String getOrigStr(JSONObject request, String data) {
        JSONObject req = request.getJSONObject("signature");
        req.put("sigdat", "__signature_sigdat__");
        String str = serialJsonOrdered(request);
        return str;
    }

    /**
     * Builds a fixed sample envelope from literal head, body and signature values, in the same
     * request/signature layout that getrequest produces.
     */
    private static JSONObject createJSONObject() {
        JSONObject head = new JSONObject();
        head.put("funcode", "BB1PAYOP");
        head.put("reqid", "20210421111620733f3p3d012");
        head.put("userid", "N001234567");

        JSONObject body = new JSONObject();
        JSONObject bb1paybmx1 = new JSONObject();
        bb1paybmx1.put("busCod", "N02030");
        bb1paybmx1.put("busMod", "00001");
        JSONArray array = new JSONArray();
        array.add(bb1paybmx1);
        body.put("bb1paybmx1", array);

        JSONObject bb1payopx1 = new JSONObject();
        bb1payopx1.put("bnkFlg", "Y");
        bb1payopx1.put("ccyNbr", "10");
        bb1payopx1.put("crtAcc", "755915711210412");
        bb1payopx1.put("crtBnk", ResManager.loadKDString("招商银行深圳分行", "JsonUtil_0", "ebg-receipt-banks-cmb-opa"));
        bb1payopx1.put("crtNam", ResManager.loadKDString("企业网银新20161391", "JsonUtil_1", "ebg-receipt-banks-cmb-opa"));
        bb1payopx1.put("dbtAcc", "755915711210105");
        bb1payopx1.put("nusAge", "df");
        bb1payopx1.put("trsAmt", "1.38");
        bb1payopx1.put("yurRef", "f3p3d00t");
        JSONArray array1 = new JSONArray();
        array1.add(bb1payopx1);
        body.put("bb1payopx1", array1);

        JSONObject request = new JSONObject();
        request.put("head", head);
        request.put("body", body);

        JSONObject signature = new JSONObject();
        signature.put("sigdat", "__signature_sigdat__");
        signature.put("sigtim", "20210421111100");
        JSONObject content = new JSONObject();
        content.put("request", request);
        content.put("signature", signature);
        return content;
    }

    /**
     * Writes compact JSON by hand, walking keys in TreeSet order, which is case-sensitive String
     * order, so uppercase keys come before lowercase ones. Nested objects, including objects
     * inside arrays, are written recursively with the same ordering. For example, a head with
     * userid, reqid and funcode is written as funcode, reqid, userid.
     */
    public static String serialJsonOrdered(JSONObject json) {
        StringBuilder appender = new StringBuilder();
        appender.append("{");
        TreeSet<String> keys = new TreeSet<>(json.keySet());

        boolean isFirstEle = true;
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
            // A comma goes before every member except the first, so the output has no trailing
            // comma.
            if (!isFirstEle) {
                appender.append(',');
            }
            String key = iterator.next();
            Object val = json.get(key);

            if (val instanceof JSONObject) {
                appender.append("\"").append(key).append("\":");
                appender.append(serialJsonOrdered((JSONObject) val));
            } else if (val instanceof JSONArray) {
                JSONArray jarray = (JSONArray) val;
                appender.append("\"").append(key).append("\":[");
                boolean isFirstArrEle = true;
                for (int i = 0; i < jarray.size(); i++) {
                    if (!isFirstArrEle) {
                        appender.append(',');
                    }
                    Object obj = jarray.get(i);
                    if (obj instanceof JSONObject) {
                        appender.append(serialJsonOrdered((JSONObject) obj));
                    } else {
                        appender.append(obj.toString().replaceAll("\"", "\\\\\""));
                    }
                    isFirstArrEle = false;
                }
                appender.append("]");
            } else {
                String value = "";
                if (val instanceof String) {
                    // String values are quoted with inner double quotes escaped. Other scalars are
                    // written bare through toString, so the number 1.38 and the string "1.38"
                    // serialize differently.
                    value = "\"" + val.toString().replaceAll("\"", "\\\\\"") + "\"";
                } else {
                    value = val.toString().replaceAll("\"", "\\\\\"");
                }
                appender.append("\"").append(key).append("\":").append(value);
            }
            isFirstEle = false;
        }
        appender.append("}");
        return appender.toString();
    }
}
