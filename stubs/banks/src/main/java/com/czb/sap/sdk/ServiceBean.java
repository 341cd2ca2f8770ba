/** Stand-in for the ZSB_OPA bank's open-platform SDK (com.czb.sap.sdk): the service that calls the open platform. */
package com.czb.sap.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.config.EntAppConfig;
import com.czb.sap.sdk.inf.ApiHeader;
import com.czb.sap.sdk.inf.ApiRspData;
import com.czb.sap.sdk.inf.DownloadFileIn;
import com.czb.sap.sdk.inf.DownloadFileOut;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * {@link #getService(EntAppConfig)} sets up the one service of the JVM; {@link #getService()} returns it.
 * <ul>
 * <li>{@link #invoke}: {@code POST <baseurl><msgtype>}, JSON {@code {openid, appid, msgtype, traceno, body}};
 * answer JSON {@code {resultcode, resultdesc, body}}.</li>
 * <li>{@link #downloadFile}: {@code POST <fileurl>download}, JSON {@code {openid, appid, traceno, fileid}}; answer
 * JSON {@code {orgmsgid, resultcode, resultdesc, body: <Base64 of the file>}}.</li>
 * </ul>
 * Every request carries the header {@code X-Sign}: the Base64 HMAC-SHA256 of the request body keyed by appkey.
 * UTF-8 throughout.
 */
public class ServiceBean {

    public static final String SIGN_HEADER = "X-Sign";
    private static final int TIMEOUT_MILLIS = 60_000;

    private static volatile ServiceBean service;

    private final EntAppConfig config;

    private ServiceBean(EntAppConfig config) {
        this.config = config;
    }

    public static ServiceBean getService(EntAppConfig config) {
        service = new ServiceBean(config);
        return service;
    }

    public static ServiceBean getService() {
        ServiceBean current = service;
        if (current == null) {
            throw new IllegalStateException("ServiceBean.getService(EntAppConfig) has not been called");
        }
        return current;
    }

    public ApiRspData invoke(ApiHeader header, Map<String, Object> body) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("openid", config.getOpenid());
        request.put("appid", config.getAppid());
        request.put("msgtype", header.getMsgtype());
        request.put("traceno", header.getTraceno());
        request.put("body", body);
        JSONObject answer = post(url(config.getBaseurl(), header.getMsgtype()), JSON.toJSONString(request));
        ApiRspData data = new ApiRspData();
        data.setResultcode(answer.getString("resultcode"));
        data.setResultdesc(answer.getString("resultdesc"));
        JSONObject answerBody = answer.getJSONObject("body");
        data.setBody(answerBody == null ? new LinkedHashMap<>() : answerBody.getInnerMap());
        return data;
    }

    public DownloadFileOut downloadFile(DownloadFileIn in) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("openid", config.getOpenid());
        request.put("appid", config.getAppid());
        request.put("traceno", in.getTraceno());
        request.put("fileid", in.getFileid());
        JSONObject answer = post(url(config.getFileurl(), "download"), JSON.toJSONString(request));
        DownloadFileOut out = new DownloadFileOut();
        out.setOrgmsgid(answer.getString("orgmsgid"));
        out.setResultcode(answer.getString("resultcode"));
        out.setResultdesc(answer.getString("resultdesc"));
        String file = answer.getString("body");
        out.setBody(file == null ? new byte[0] : Base64.getDecoder().decode(file));
        return out;
    }

    /** The Base64 HMAC-SHA256 of the text keyed by the application key. */
    public static String sign(String appkey, byte[] text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((appkey == null ? "" : appkey).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String url(String base, String path) {
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    private JSONObject post(String url, String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty(SIGN_HEADER, sign(config.getAppkey(), bytes));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                in.transferTo(answer);
                return JSON.parseObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
