/*
 * Builds the form-encoded request body sent to the bank from a JSON object. getSendMsg serializes
 * the object with ordered keys. Unless the pre-cloud switch is on, it then signs that text, wraps
 * object and signature through JsonUtil (adding a second platform signature in SaaS mode),
 * encrypts the wrapped text and URL-encodes it as DATA. The sign_type bank parameter picks the SM
 * path, with SMUtil for both steps, or the other path, with SignWithRSA signing and SignWithAES
 * encryption. getSendMsg and getFormParam both end the same way: they put the header fields into a
 * map and join them with createLinkString.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ebg.receipt.banks.cmb.opa.BankBusinessConfig;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 参数打包类
 *
 */
public class MsgPacker {

    /**
     * 公共方法 封装报文字符串 bizCode为功能号
     */
    public static String getSendMsg(JSONObject object, EBGLogger logger, String bizCode) {
        EBContext.getContext().setType("request");
        String orgi = JsonUtil.serialJsonOrdered(object);
        logger.info("原始数据：" + orgi);
        //预云不需要签名，加密
        if (BankBusinessConfig.isPreCloud()) {
            // Pre-cloud sends the ordered JSON unsigned and unencrypted; isSM is passed as false,
            // so ALG is never added on this path even when sign_type is SM.
            return getFormParam(orgi,  false, bizCode);
        }
        // Any sign_type other than SM in any letter case, including a missing parameter, selects
        // the RSA-signature and AES path.
        boolean isSM =   "SM".equalsIgnoreCase( RequestContextUtils.getBankParameterValue("sign_type"));
        String signstr;
        if (isSM) {
            logger.info("当前加密方式为：国密(SM)");
            // The signature is taken over orgi, the ordered serialization, not over object itself,
            // so the key order chosen by serialJsonOrdered is part of what gets signed.
            signstr = SMUtil.signUser(orgi);
        } else {
            logger.info("当前加密方式为：AES");
            signstr = SignWithRSA.encryptAES256Str(orgi);
        }

        logger.info("用户签名后数据：" + signstr);
        String content = "";
        if (!BankBusinessConfig.isSaasCloud()) {
            //标品云直连走的就是标准模式
            logger.info("标准模式云直连");
            content = JsonUtil.getFinallyStr(object, signstr);
        } else {
            logger.info("saas模式云直连");
            // In SaaS mode the user signature text is itself signed again with the platform key,
            // and both signatures are passed into the wrapped text.
            String plateFormSignStr = SMUtil.signKingdee(signstr);
            logger.info("平台签名后数据：" + plateFormSignStr);
            content = JsonUtil.getPlateFromFinallyStr(object, signstr, plateFormSignStr);
        }
        logger.info("封装签名数据：" + content);
        //生成报文

        String result;
        // The same isSM flag that chose the signature chooses the encryption, so one request never
        // mixes the SM and AES families.
        if (isSM) {
            result = SMUtil.encrypt(content) ;
        } else {
            result = SignWithAES.encryptAES256Str(content) ;
        }
        logger.info("加密后数据：" + result);
        HashMap<String, String> map = new HashMap<>(16);
        String encoding = RequestContextUtils.getCharset();
        //登录名
        String loginName = RequestContextUtils.getBankParameterValue("lgnnam");
        map.put("UID", loginName);
        // INSPLAT appears only in SaaS mode, ALG only in SM mode, and FUNCODE only when bizCode is
        // non-empty; UID is always put, even when lgnnam is null.
        if (BankBusinessConfig.isSaasCloud()) {
            map.put("INSPLAT", "KINGDEE");
        }
        if (isSM) {
            map.put("ALG", "SM");
        }
        if (StringUtils.isNotEmpty(bizCode)) {
            map.put("FUNCODE", bizCode);
        }
        try {
            // DATA is the only value URL-encoded, using the request charset; UID and FUNCODE go
            // into the body exactly as they are.
            map.put("DATA", URLEncoder.encode(result, encoding));
        } catch (Exception e) {
            //编码失败则不放入DATA
        }
        String param = createLinkString(map);
        logger.info("封装后参数：" + param);
        return param;
    }

    private static String getFormParam(String param, boolean isSM, String bizCode) {
        HashMap<String, String> map = new HashMap<>(16);
        String encoding = RequestContextUtils.getCharset();
        //登录名
        String loginName = RequestContextUtils.getBankParameterValue("lgnnam");
        map.put("UID", loginName);
        if (BankBusinessConfig.isSaasCloud()) {
            map.put("INSPLAT", "KINGDEE");
        }
        if (isSM) {
            map.put("ALG", "SM");
        }
        if (StringUtils.isNotEmpty(bizCode)) {
            map.put("FUNCODE", bizCode);
        }
        try {
            map.put("DATA", URLEncoder.encode(param, encoding));
        } catch (Exception e) {
            //编码失败则不放入DATA
        }
        return createLinkString(map);
    }


    /**
     * 拼装参数格式为 key1=value1&key2=value2
     * 按照key的A-Z 排序 拼接key value，然后key value键值对用&隔开
     */
    public static String createLinkString(Map<String, String> params) {
        // Keys are sorted in String natural order, which is case-sensitive ASCII order; for
        // example DATA, FUNCODE, INSPLAT and UID give DATA=..&FUNCODE=..&INSPLAT=..&UID=..
        ArrayList<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder prestr = new StringBuilder();
        String eqs = "=";
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            // Only the last pair gets no trailing &; an empty map yields an empty string, and a
            // null value is appended as the text null.
            if (i == keys.size() - 1) {
                prestr.append(key).append(eqs).append(value);
            } else {
                prestr.append(key).append(eqs).append(value).append("&");
            }
        }
        return prestr.toString();
    }


}
