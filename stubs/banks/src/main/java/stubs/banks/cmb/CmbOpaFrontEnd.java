/**
 * Stand-in for the CMB_OPA bank's open platform (012_opa, cloud direct link, no front end): answers the encrypted
 * form requests ASYCALHD (asynchronous receipt print) and DCTASKID (print result) and serves the printed zip by URL,
 * from a folder of receipt files.
 */
package stubs.banks.cmb;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Zip;

/**
 * HTTP on 127.0.0.1. {@code POST /cdcserver/api/v2}, form {@code UID, FUNCODE, DATA[, ALG=SM][, INSPLAT]}: DATA is the
 * Base64 cipher text of the request JSON {@code {"request":{"head":{funcode, reqid, userid}, "body":{...}},
 * "signature":{sigdat, sigtim}}}; the answer body is the Base64 cipher text of {@code {"response":{"head":{resultcode,
 * resultmsg, ...}, "body":{...}}}}, resultcode SUC0000 for success. The cipher: AES/ECB/PKCS7 with the shared key's
 * bytes, or with ALG=SM, SM4/CBC/PKCS7 with the shared key's bytes and the IV (UID + "0"x16) cut to 16 bytes. When the
 * stand-in is given the user's public key it checks sigdat (SHA256withRSA, or SM2 over SM3 with the IV as ID, r||s)
 * over the request text with sigdat set to {@code __signature_sigdat__} (and any paltsigdat left out).
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <serialNo>_<amount>_<D|C>[...].pdf} (D: the account pays, C: it receives).
 * <ul>
 * <li>ASYCALHD (eacnbr, begdat, enddat yyyy-MM-dd, rrcflg 1 = payments, 2 = receipts; or a previous ctnkeyz2 as the
 * whole body): {@code asycalhdz1.rtndat} = the id of a print task of up to {@value #PAGE_SIZE} receipts, and
 * {@code ctnkeyz2} (the body for the next task) while more remain; resultmsg {@value #NO_DATA_MSG} when none.</li>
 * <li>DCTASKID (taskid): {@code fileurl}, where {@code GET} returns the zip of the task's receipts, entries
 * {@code <accNo>_<yyyyMMdd>_<D|C>_<amount>_<serialNo>.pdf}.</li>
 * </ul>
 * An unknown UID, a bad signature, an account the folder does not hold or an unknown task is answered with an error
 * code and message.
 */
public class CmbOpaFrontEnd implements AutoCloseable {

    public static final String URI = "/cdcserver/api/v2";
    public static final String FILE_URI = "/cdcserver/file";
    public static final String SUCCESS = "SUC0000";
    public static final String NO_DATA = "CDCB0010";
    public static final String NO_DATA_MSG = "无符合条件的数据!";
    public static final String ERR_USER = "CDCU0001";
    public static final String ERR_SIGN = "CDCS0002";
    public static final String ERR_ACCOUNT = "CDCA0003";
    public static final String ERR_TASK = "CDCT0004";
    public static final String ERR_REQUEST = "CDCR0009";
    public static final int PAGE_SIZE = 50;
    private static final String PLACEHOLDER = "__signature_sigdat__";
    private static final Pattern SIGDAT = Pattern.compile("\"sigdat\":\"([^\"]*)\"");
    private static final Pattern PALTSIGDAT = Pattern.compile(",?\"paltsigdat\":\"[^\"]*\"");
    private static final DateTimeFormatter DASHED = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final ReceiptFolder folder;
    private final String uid;
    private final byte[] key;
    private final PublicKey userKey;
    private StandInHttpServer server;

    private CmbOpaFrontEnd(ReceiptFolder folder, String uid, String key, PublicKey userKey) {
        this.folder = folder;
        this.uid = uid;
        this.key = key.getBytes(StandardCharsets.UTF_8);
        this.userKey = userKey;
    }

    /**
     * Starts the platform on 127.0.0.1 at the port (0 = any free port) over the folder for the user uid with the
     * shared symmetric key; userKey (RSA, or SM2 for ALG=SM) checks the request signatures (null = not checked).
     */
    public static CmbOpaFrontEnd start(int port, Path folder, String uid, String key, PublicKey userKey) {
        CmbOpaFrontEnd frontEnd = new CmbOpaFrontEnd(new ReceiptFolder(folder), uid, key, userKey);
        frontEnd.server = StandInHttpServer.start(port, Map.of(URI, frontEnd::handle, FILE_URI, frontEnd::file));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code CmbOpaFrontEnd <port> <folder> <UID> <key>}: runs the stand-in (signatures not checked) until stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 4, "CmbOpaFrontEnd <port> <folder> <UID> <key>");
        CmbOpaFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], null);
        StandInMain.serve("CMB_OPA stand-in on http://127.0.0.1:" + frontEnd.getPort() + URI + " serving "
                + Paths.get(args[1]).toAbsolutePath());
    }

    // ---- the encrypted API

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInHttpServer.query(new String(StandInHttpServer.body(exchange), StandardCharsets.UTF_8),
                StandardCharsets.UTF_8);
        boolean sm = "SM".equalsIgnoreCase(form.get("ALG"));
        JSONObject answer;
        if (!uid.equals(form.get("UID"))) {
            answer = answer(null, ERR_USER, "用户[" + form.get("UID") + "]未开通云直联");
        } else {
            try {
                String text = new String(cipher(Cipher.DECRYPT_MODE, sm, Base64.getMimeDecoder().decode(form.getOrDefault("DATA", ""))),
                        StandardCharsets.UTF_8);
                answer = answer(text, sm, form.get("FUNCODE"));
            } catch (GeneralSecurityException | RuntimeException e) {
                answer = answer(null, ERR_REQUEST, "报文无法解析：" + e.getMessage());
            }
        }
        byte[] body;
        try {
            body = Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE, sm,
                    answer.toJSONString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        StandInHttpServer.answer(exchange, 200, "text/plain;charset=UTF-8", body);
    }

    private JSONObject answer(String text, boolean sm, String funcode) throws GeneralSecurityException {
        JSONObject request = JSONObject.parseObject(text).getJSONObject("request");
        JSONObject head = request.getJSONObject("head");
        if (userKey != null && !signatureHolds(text, sm)) {
            return answer(head, ERR_SIGN, "验签失败");
        }
        JSONObject body = request.getJSONObject("body");
        if ("ASYCALHD".equals(funcode)) {
            return print(head, body);
        }
        if ("DCTASKID".equals(funcode)) {
            return printResult(head, body);
        }
        return answer(head, ERR_REQUEST, "不支持的交易[" + funcode + "]");
    }

    private JSONObject print(JSONObject head, JSONObject body) {
        String accNo = body.getString("eacnbr");
        if (!folder.hasAccount(accNo)) {
            return answer(head, ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        Task task = new Task(accNo, LocalDate.parse(body.getString("begdat"), DASHED), LocalDate.parse(body.getString("enddat"), DASHED),
                body.getString("rrcflg"), body.containsKey("ctnkey") ? body.getIntValue("ctnkey") : 0);
        int count = task.receipts().size();
        if (task.offset >= count) {
            return answer(head, NO_DATA, NO_DATA_MSG);
        }
        JSONObject answer = answer(head, SUCCESS, "");
        JSONObject answerBody = answer.getJSONObject("response").getJSONObject("body");
        JSONObject printed = new JSONObject();
        printed.put("rtndat", task.id());
        answerBody.put("asycalhdz1", printed);
        if (task.offset + PAGE_SIZE < count) {
            JSONObject next = new JSONObject();
            next.putAll(body);
            next.put("ctnkey", String.valueOf(task.offset + PAGE_SIZE));
            answerBody.put("ctnkeyz2", next);
        }
        return answer;
    }

    private JSONObject printResult(JSONObject head, JSONObject body) {
        Task task = task(body.getString("taskid"));
        if (task == null || !folder.hasAccount(task.accNo)) {
            return answer(head, ERR_TASK, "任务[" + body.getString("taskid") + "]不存在");
        }
        JSONObject answer = answer(head, SUCCESS, "");
        answer.getJSONObject("response").getJSONObject("body").put("fileurl", "http://127.0.0.1:" + getPort() + FILE_URI
                + "?taskid=" + URLEncoder.encode(task.id(), StandardCharsets.UTF_8));
        return answer;
    }

    private boolean signatureHolds(String text, boolean sm) throws GeneralSecurityException {
        Matcher matcher = SIGDAT.matcher(text);
        if (!matcher.find()) {
            return false;
        }
        byte[] signature = Base64.getMimeDecoder().decode(matcher.group(1));
        String signed = PALTSIGDAT.matcher(text.substring(0, matcher.start()) + "\"sigdat\":\"" + PLACEHOLDER + "\""
                + text.substring(matcher.end())).replaceAll("");
        byte[] data = signed.getBytes(StandardCharsets.UTF_8);
        if (sm) {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(false, new ParametersWithID(ECUtil.generatePublicKeyParameter(userKey), iv()));
            signer.update(data, 0, data.length);
            return signer.verifySignature(signature);
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(userKey);
        verifier.update(data);
        return verifier.verify(signature);
    }

    // ---- the zip

    private void file(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Task task = query == null || !query.startsWith("taskid=") ? null
                : task(URLDecoder.decode(query.substring("taskid=".length()), StandardCharsets.UTF_8));
        if (task == null || !folder.hasAccount(task.accNo)) {
            StandInHttpServer.answer(exchange, 404, null, new byte[0]);
            return;
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Object[] receipt : task.receipts().subList(task.offset, Math.min(task.offset + PAGE_SIZE, task.receipts().size()))) {
            String[] parts = (String[]) receipt[1];
            entries.put(task.accNo + "_" + ReceiptFolder.DAY.format((LocalDate) receipt[2]) + "_" + parts[2] + "_" + parts[1] + "_"
                    + parts[0] + ".pdf", ReceiptFolder.read((Path) receipt[0]));
        }
        StandInHttpServer.answer(exchange, 200, "application/zip", Zip.of(entries));
    }

    /** A print task: the account's receipts of one direction in the date range, from the offset; its id says all. */
    private final class Task {
        final String accNo;
        final LocalDate from;
        final LocalDate to;
        final String flag;
        final int offset;

        Task(String accNo, LocalDate from, LocalDate to, String flag, int offset) {
            this.accNo = accNo;
            this.from = from;
            this.to = to;
            this.flag = flag;
            this.offset = offset;
        }

        String id() {
            return accNo + "-" + ReceiptFolder.DAY.format(from) + "-" + ReceiptFolder.DAY.format(to) + "-" + flag + "-" + offset;
        }

        /** file, {serialNo, amount, D|C}, date of each receipt of the task's direction (1 = D, 2 = C). */
        List<Object[]> receipts() {
            List<Object[]> result = new ArrayList<>();
            String direction = "1".equals(flag) ? "D" : "C";
            for (LocalDate day : ReceiptFolder.days(from, to)) {
                for (Path file : folder.files(accNo, day)) {
                    String[] receipt = ReceiptFolder.fields(file, "0.00", "D");
                    if (direction.equals(receipt[2])) {
                        result.add(new Object[]{file, receipt, day});
                    }
                }
            }
            return result;
        }
    }

    /** The task of an id ({@code <accNo>-<from>-<to>-<flag>-<offset>}), null when it is not one. */
    private Task task(String id) {
        String[] parts = id == null ? new String[0] : id.split("-");
        if (parts.length < 5) {
            return null;
        }
        int n = parts.length;
        try {
            return new Task(String.join("-", Arrays.copyOf(parts, n - 4)), LocalDate.parse(parts[n - 4], ReceiptFolder.DAY),
                    LocalDate.parse(parts[n - 3], ReceiptFolder.DAY), parts[n - 2], Integer.parseInt(parts[n - 1]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- helpers

    private JSONObject answer(JSONObject requestHead, String code, String message) {
        JSONObject head = new JSONObject();
        if (requestHead != null) {
            head.put("funcode", requestHead.getString("funcode"));
            head.put("reqid", requestHead.getString("reqid"));
            head.put("userid", requestHead.getString("userid"));
        }
        head.put("resultcode", code);
        head.put("resultmsg", message);
        head.put("rspid", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")));
        JSONObject response = new JSONObject();
        response.put("head", head);
        response.put("body", new JSONObject());
        JSONObject answer = new JSONObject();
        answer.put("response", response);
        return answer;
    }

    private byte[] cipher(int mode, boolean sm, byte[] data) throws GeneralSecurityException {
        Cipher cipher;
        if (sm) {
            cipher = Cipher.getInstance("SM4/CBC/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(mode, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv()));
        } else {
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
        }
        return cipher.doFinal(data);
    }

    private byte[] iv() {
        return (uid + "0000000000000000").substring(0, 16).getBytes(StandardCharsets.UTF_8);
    }
}
