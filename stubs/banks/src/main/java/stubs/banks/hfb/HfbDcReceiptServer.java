/**
 * Stand-in for the HFB_DC bank's electronic receipt service (017_dc): answers the JSON receipt search and serves the
 * receipt files its answer links to, from a folder of receipt files.
 */
package stubs.banks.hfb;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;

/**
 * On 127.0.0.1:
 * <ul>
 * <li>{@code POST} (any path but {@code /files/}) of UTF-8 JSON
 * {@code {"timeStamp", "sign", "data": {"accountNo", "startTime": yyyyMMddHHmmss, "endTime": yyyyMMddHHmmss}}}, where
 * sign is Base64(AES/ECB/PKCS5Padding(data JSON, sign key)): answers
 * {@code {"code": "200", "message", "data": {"fileList": [{"hostSeqNo", "url"}]}}}, one entry per receipt file of the
 * account on the days from startTime to endTime; code 401 for a sign that does not decrypt to the data, 404 for an
 * account the folder does not hold, 400 for a request that cannot be read.</li>
 * <li>{@code GET /files/receipt/<accNo>/<yyyyMMdd>/<file>}: the file's bytes (404 when absent).</li>
 * </ul>
 * Receipts are read from a {@link ReceiptFolder}; the host sequence number is a file's name up to the first
 * {@code _} or {@code .}, e.g. {@code BC4889001_120.00.pdf} has hostSeqNo {@code BC4889001}.
 */
public class HfbDcReceiptServer implements AutoCloseable {

    public static final String FILES = "/files/receipt/";

    private final ReceiptFolder folder;
    private final String signKey;
    private StandInHttpServer server;

    private HfbDcReceiptServer(ReceiptFolder folder, String signKey) {
        this.folder = folder;
        this.signKey = signKey;
    }

    /** Starts the service on 127.0.0.1 at the port (0 = any free port); signKey is the bank login's SIGN_CIPHER. */
    public static HfbDcReceiptServer start(int port, Path folder, String signKey) {
        HfbDcReceiptServer server = new HfbDcReceiptServer(new ReceiptFolder(folder), signKey);
        server.server = StandInHttpServer.start(port, Map.of("/", server::search, FILES, server::file));
        return server;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code HfbDcReceiptServer <port> <folder> <signKey>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 3, "HfbDcReceiptServer <port> <folder> <signKey(16 chars)>");
        HfbDcReceiptServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
        StandInMain.serve("HFB_DC receipt stand-in on 127.0.0.1:" + server.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    private void search(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = answer(JSONObject.parseObject(new String(StandInHttpServer.body(exchange), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            answer = error("400", "请求报文错误：" + e.getMessage());
        }
        StandInHttpServer.answer(exchange, 200, "application/json;charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(JSONObject request) {
        JSONObject data = request.getJSONObject("data");
        if (!data.equals(JSONObject.parseObject(decrypt(request.getString("sign"))))) {
            return error("401", "签名验证失败");
        }
        String accNo = data.getString("accountNo");
        if (!folder.hasAccount(accNo)) {
            return error("404", "账号[" + accNo + "]未开通电子回单服务");
        }
        JSONArray fileList = new JSONArray();
        for (LocalDate day : ReceiptFolder.days(data.getString("startTime").substring(0, 8), data.getString("endTime").substring(0, 8))) {
            for (Path file : folder.files(accNo, day)) {
                String name = file.getFileName().toString();
                JSONObject entry = new JSONObject();
                entry.put("hostSeqNo", name.split("[_.]")[0]);
                entry.put("url", "http://127.0.0.1:" + getPort() + FILES + accNo + "/" + ReceiptFolder.DAY.format(day) + "/" + name);
                fileList.add(entry);
            }
        }
        JSONObject answer = error("200", "交易成功");
        JSONObject answerData = new JSONObject();
        answerData.put("fileList", fileList);
        answer.put("data", answerData);
        return answer;
    }

    private void file(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(FILES.length()).split("/");
        Path file = null;
        if (parts.length == 3 && !parts[2].contains("..")) {
            try {
                file = folder.dir(parts[0], LocalDate.parse(parts[1], ReceiptFolder.DAY)).resolve(parts[2]);
            } catch (RuntimeException e) {
                file = null;
            }
        }
        if (file == null || !Files.isRegularFile(file)) {
            StandInHttpServer.answer(exchange, 404, null, new byte[0]);
            return;
        }
        StandInHttpServer.answer(exchange, 200, "application/pdf", Files.readAllBytes(file));
    }

    private String decrypt(String sign) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(signKey.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(sign)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "{}";
        }
    }

    private static JSONObject error(String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("message", message);
        return answer;
    }
}
