/**
 * Stand-in for the ZSB_OPA bank's open platform (030_opa), as its SDK stand-in (com.czb.sap.sdk) calls it: the APIs
 * yqwfw_qryAccountingDetails (the account's transactions as a file) and yqwfw_qryReceiptInfo (a transaction's receipt
 * file) and the file download, from a folder of receipt files.
 */
package stubs.banks.zsb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.ServiceBean;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;

/**
 * HTTP on 127.0.0.1: {@code POST /api/<msgtype>} and {@code POST /fgtw/download} in the SDK stand-in's JSON form,
 * checked against the merchant's openid, appid and appkey (the X-Sign HMAC). Answers carry resultcode 000000 for
 * success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <serialNo>_<amount>_<D|C>[_<oppAccNo>[_<oppName>]].pdf} (D: the account pays, C: it receives).
 * <ul>
 * <li>yqwfw_qryAccountingDetails (accNo, startDate, endDate yyyyMMdd): {@code body.detailFileName}, the id of a file
 * of the range's transactions; {@value #NO_DATA} when there are none. The file: UTF-8, one line per transaction, 11
 * quoted comma-separated fields: date, time, balance, oppAccNo, oppName, oppBankNo, oppBank, D|C, currency, amount,
 * serialNo.</li>
 * <li>yqwfw_qryReceiptInfo (accNo, serialNo): {@code body.receiptFileName}, the id of the transaction's receipt
 * file.</li>
 * <li>download (fileid): {@code body} = the Base64 of the file.</li>
 * </ul>
 * An unknown merchant or application, a bad signature, an account the folder does not hold or an unknown file or
 * serial number is answered with an error code and description.
 */
public class ZsbOpaFrontEnd implements AutoCloseable {

    public static final String API_URI = "/api/";
    public static final String FILE_URI = "/fgtw/";
    public static final String SUCCESS = "000000";
    public static final String NO_DATA = "10011";
    public static final String ERR_AUTH = "20001";
    public static final String ERR_ACCOUNT = "20002";
    public static final String ERR_FILE = "20003";
    public static final String ERR_REQUEST = "20009";
    private static final String SEP = "|";

    private final ReceiptFolder folder;
    private final String openid;
    private final String appid;
    private final String appkey;
    private StandInHttpServer server;

    private ZsbOpaFrontEnd(ReceiptFolder folder, String openid, String appid, String appkey) {
        this.folder = folder;
        this.openid = openid;
        this.appid = appid;
        this.appkey = appkey;
    }

    /** Starts the platform on 127.0.0.1 at the port (0 = any free port) over the folder for one merchant application. */
    public static ZsbOpaFrontEnd start(int port, Path folder, String openid, String appid, String appkey) {
        ZsbOpaFrontEnd frontEnd = new ZsbOpaFrontEnd(new ReceiptFolder(folder), openid, appid, appkey);
        frontEnd.server = StandInHttpServer.start(port, Map.of(API_URI, frontEnd::api, FILE_URI, frontEnd::file));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The SDK's base URL (login config {@code ip}). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + API_URI;
    }

    /** The SDK's file URL (login config {@code fileurl}). */
    public String getFileUrl() {
        return "http://127.0.0.1:" + getPort() + FILE_URI;
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code ZsbOpaFrontEnd <port> <folder> <openid> <appid> <appkey>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 5, "ZsbOpaFrontEnd <port> <folder> <openid> <appid> <appkey>");
        ZsbOpaFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], args[4]);
        StandInMain.serve("ZSB_OPA stand-in: ip " + frontEnd.getBaseUrl() + ", fileurl " + frontEnd.getFileUrl()
                + ", serving " + Paths.get(args[1]).toAbsolutePath());
    }

    private void api(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        JSONObject request = request(exchange, answer);
        if (request != null) {
            String msgtype = exchange.getRequestURI().getPath().substring(API_URI.length());
            JSONObject body = request.getJSONObject("body");
            if ("yqwfw_qryAccountingDetails".equals(msgtype)) {
                details(body, answer);
            } else if ("yqwfw_qryReceiptInfo".equals(msgtype)) {
                receiptFile(body, answer);
            } else {
                result(answer, ERR_REQUEST, "不支持的接口[" + msgtype + "]");
            }
        }
        StandInHttpServer.answer(exchange, 200, "application/json;charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        JSONObject request = request(exchange, answer);
        if (request != null) {
            answer.put("orgmsgid", request.getString("traceno"));
            byte[] file = fileBytes(request.getString("fileid"));
            if (file == null) {
                result(answer, ERR_FILE, "文件[" + request.getString("fileid") + "]不存在");
            } else {
                result(answer, SUCCESS, "成功");
                answer.put("body", Base64.getEncoder().encodeToString(file));
            }
        }
        StandInHttpServer.answer(exchange, 200, "application/json;charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The request, or null (with the error put in the answer) when it is not the merchant's or not signed by it. */
    private JSONObject request(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = StandInHttpServer.body(exchange);
        JSONObject request;
        try {
            request = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            result(answer, ERR_REQUEST, "报文格式错误");
            return null;
        }
        if (!openid.equals(request.getString("openid")) || !appid.equals(request.getString("appid"))
                || !ServiceBean.sign(appkey, bytes).equals(exchange.getRequestHeaders().getFirst(ServiceBean.SIGN_HEADER))) {
            result(answer, ERR_AUTH, "商户或应用认证失败");
            return null;
        }
        return request;
    }

    private void details(JSONObject body, JSONObject answer) {
        String accNo = body.getString("accNo");
        if (!folder.hasAccount(accNo)) {
            result(answer, ERR_ACCOUNT, "账号[" + accNo + "]不存在");
            return;
        }
        String start = body.getString("startDate");
        String end = body.getString("endDate");
        if (detailLines(accNo, LocalDate.parse(start, ReceiptFolder.DAY), LocalDate.parse(end, ReceiptFolder.DAY)).isEmpty()) {
            result(answer, NO_DATA, "无交易明细");
            return;
        }
        result(answer, SUCCESS, "成功");
        answer.put("body", Map.of("detailFileName", "D" + SEP + accNo + SEP + start + SEP + end));
    }

    private void receiptFile(JSONObject body, JSONObject answer) {
        String accNo = body.getString("accNo");
        if (!folder.hasAccount(accNo)) {
            result(answer, ERR_ACCOUNT, "账号[" + accNo + "]不存在");
            return;
        }
        String serialNo = body.getString("serialNo");
        for (Path file : accountFiles(accNo)) {
            if (ReceiptFolder.fields(file)[0].equals(serialNo)) {
                result(answer, SUCCESS, "成功");
                answer.put("body", Map.of("receiptFileName", "R" + SEP + accNo + SEP + file.getParent().getFileName() + SEP
                        + file.getFileName()));
                return;
            }
        }
        result(answer, ERR_FILE, "流水号[" + serialNo + "]的回单不存在");
    }

    /** The bytes of a file id, null when it names no file. */
    private byte[] fileBytes(String fileid) {
        String[] id = fileid == null ? new String[0] : fileid.split("\\" + SEP);
        try {
            if (id.length == 4 && "D".equals(id[0]) && folder.hasAccount(id[1])) {
                List<String> lines = detailLines(id[1], LocalDate.parse(id[2], ReceiptFolder.DAY), LocalDate.parse(id[3], ReceiptFolder.DAY));
                return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
            }
            if (id.length == 4 && "R".equals(id[0]) && folder.hasAccount(id[1])) {
                Path file = folder.dir(id[1], LocalDate.parse(id[2], ReceiptFolder.DAY)).resolve(id[3]);
                return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    private List<String> detailLines(String accNo, LocalDate from, LocalDate to) {
        List<String> lines = new ArrayList<>();
        BigDecimal balance = BigDecimal.ZERO;
        for (LocalDate day : ReceiptFolder.days(from, to)) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = ReceiptFolder.fields(file, "0.00", "D", "", "");
                BigDecimal amount = new BigDecimal(receipt[1]);
                balance = "D".equals(receipt[2]) ? balance.subtract(amount) : balance.add(amount);
                lines.add(Stream.of(ReceiptFolder.DAY.format(day), "000000", balance.toPlainString(), receipt[3], receipt[4], "",
                        "", receipt[2], "CNY", receipt[1], receipt[0]).map(field -> "\"" + field + "\"").collect(Collectors.joining(",")));
            }
        }
        return lines;
    }

    private List<Path> accountFiles(String accNo) {
        try (Stream<Path> days = Files.list(folder.getRoot().resolve(accNo))) {
            return days.filter(Files::isDirectory).sorted().flatMap(day -> {
                try {
                    return folder.files(accNo, LocalDate.parse(day.getFileName().toString(), ReceiptFolder.DAY)).stream();
                } catch (RuntimeException e) {
                    return Stream.empty();
                }
            }).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void result(JSONObject answer, String code, String desc) {
        answer.put("resultcode", code);
        answer.put("resultdesc", desc);
    }
}
