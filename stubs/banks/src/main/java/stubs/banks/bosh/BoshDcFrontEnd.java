/**
 * Stand-in for the BOSH_DC bank's enterprise API server (004_dc): the signed sign-in CebankUserLogon1_1Op, the
 * transaction query MCAcctTxnRcrdQry1_1Op and the receipt PDF download, answered from a folder of receipt files.
 */
package stubs.banks.bosh;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.w3c.dom.Element;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;
import stubs.banks.sign.SignServer;

/**
 * HTTP on 127.0.0.1, GBK:
 * <ul>
 * <li>{@code POST /CM/APISessionReqServlet?opName=CebankUserLogon1_1Op&reqData=<URL-encoded signed data>} (the signed
 * data of {@code BOSEBankData/opReq/ReqParam{userID, userPWD}}, made by the signing stand-in {@link SignServer} and
 * verified with its public key): answers a new 40-character session id, a line feed, and
 * {@code BOSEBankData/opRep{retCode 0, errMsg}}.</li>
 * <li>{@code POST /CM/APIReqServlet}, body {@code dse_sessionId=<S>&opName=MCAcctTxnRcrdQry1_1Op&reqData=<xml>}
 * ({@code opReq/ReqParam{AcctNo, BeginDate, EndDate}}): one {@code opResultSet/opResult{ApsNo, Amount, DbCrdtFlg,
 * OppAcctNo, Balance}} per receipt of the account in the date range, and {@code opResult/TotalCount}.</li>
 * <li>{@code GET /CM/APINewReceiptPdfDownLoadServlet?dse_sessionId=<S>&serialNo=..&ApsNo=<n>}: the PDF of receipt n.</li>
 * </ul>
 * Receipts sit in {@code <folder>/<accNo>/<yyyyMMdd>/} named {@code <ApsNo>_<Amount>_<DbCrdtFlg>[_<OppAcctNo>[_<Balance>]].pdf},
 * e.g. {@code 240305000123_100.00_D_6222001_900.00.pdf}. A signature the key does not verify, wrong user or password,
 * an unknown session, an account the folder does not hold are answered with a retCode other than 0.
 */
public class BoshDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = SignServer.GBK;
    public static final String LOGIN_URI = "/CM/APISessionReqServlet";
    public static final String QUERY_URI = "/CM/APIReqServlet";
    public static final String PDF_URI = "/CM/APINewReceiptPdfDownLoadServlet";
    public static final String ERR_LOGIN = "EBLN01";
    public static final String ERR_SESSION = "EBLN02";
    public static final String ERR_SIGN = "EBLN03";
    public static final String ERR_ACCOUNT = "EBQR01";
    public static final String ERR_REQUEST = "EBQR09";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final ReceiptFolder folder;
    private final String userId;
    private final String password;
    private final PublicKey signKey;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private StandInHttpServer server;

    private BoshDcFrontEnd(ReceiptFolder folder, String userId, String password, PublicKey signKey) {
        this.folder = folder;
        this.userId = userId;
        this.password = password;
        this.signKey = signKey;
    }

    /**
     * Starts the server on the port (0 = any free port) over the folder; userId and password (null = any) sign in;
     * signKey is the signing client's public key ({@link SignServer#getPublicKey()}).
     */
    public static BoshDcFrontEnd start(int port, Path folder, String userId, String password, PublicKey signKey) {
        BoshDcFrontEnd frontEnd = new BoshDcFrontEnd(new ReceiptFolder(folder), userId, password, signKey);
        frontEnd.server = StandInHttpServer.start(port, Map.of(LOGIN_URI, frontEnd::login, QUERY_URI, frontEnd::query,
                PDF_URI, frontEnd::pdf));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /**
     * {@code BoshDcFrontEnd <port> <signPort> <folder> [userId password]}: runs the server and the signing stand-in
     * until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 3, "BoshDcFrontEnd <port> <signPort> <folder> [userId password]");
        SignServer sign = SignServer.start(Integer.parseInt(args[1]));
        BoshDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[2]), args.length > 4 ? args[3] : null,
                args.length > 4 ? args[4] : null, sign.getPublicKey());
        StandInMain.serve("BOSH_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", signing on port " + sign.getPort()
                + ", serving " + Paths.get(args[2]).toAbsolutePath());
    }

    private void login(HttpExchange exchange) throws IOException {
        StandInHttpServer.body(exchange);
        String session = "0".repeat(40);
        String answer;
        try {
            Map<String, String> query = StandInHttpServer.query(exchange.getRequestURI().getRawQuery(), GBK);
            String signed = SignServer.signedText(query.getOrDefault("reqData", ""), signKey);
            Element param = signed == null ? null : Xml.required(Xml.required(parse(signed), "opReq"), "ReqParam");
            if (param == null) {
                answer = result(ERR_SIGN, "验签失败", "");
            } else if ((userId != null && !userId.equals(Xml.requiredText(param, "userID")))
                    || (password != null && !password.equals(Xml.requiredText(param, "userPWD")))) {
                answer = result(ERR_LOGIN, "用户名或密码错误", "");
            } else {
                StringBuilder id = new StringBuilder();
                while (id.length() < 40) {
                    id.append((char) ('A' + RANDOM.nextInt(26)));
                }
                session = id.toString();
                sessions.add(session);
                answer = result("0", "登录成功", "");
            }
        } catch (Exception e) {
            answer = result(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "");
        }
        StandInHttpServer.answer(exchange, 200, "text/plain;charset=GBK", (session + "\n" + answer).getBytes(GBK));
    }

    private void query(HttpExchange exchange) throws IOException {
        String body = new String(StandInHttpServer.body(exchange), GBK);
        String answer;
        try {
            int op = body.indexOf("&opName=");
            int data = body.indexOf("&reqData=");
            String session = body.startsWith("dse_sessionId=") && op > 0 ? body.substring("dse_sessionId=".length(), op) : "";
            if (!sessions.contains(session)) {
                answer = result(ERR_SESSION, "会话已失效，请重新登录", "");
            } else if (data < 0 || !"MCAcctTxnRcrdQry1_1Op".equals(body.substring(op + "&opName=".length(), data))) {
                answer = result(ERR_REQUEST, "不支持的交易", "");
            } else {
                answer = records(Xml.required(Xml.required(parse(body.substring(data + "&reqData=".length())), "opReq"), "ReqParam"));
            }
        } catch (Exception e) {
            answer = result(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "");
        }
        StandInHttpServer.answer(exchange, 200, "text/xml;charset=GBK", answer.getBytes(GBK));
    }

    private String records(Element param) {
        String accNo = Xml.requiredText(param, "AcctNo");
        if (!folder.hasAccount(accNo)) {
            return result(ERR_ACCOUNT, "账号[" + accNo + "]不存在或未签约", "");
        }
        StringBuilder rows = new StringBuilder();
        int count = 0;
        for (LocalDate day : ReceiptFolder.days(Xml.requiredText(param, "BeginDate"), Xml.requiredText(param, "EndDate"))) {
            for (Path file : folder.files(accNo, day)) {
                String[] r = receipt(file);
                rows.append("<opResult><ApsNo>").append(r[0]).append("</ApsNo><Amount>").append(r[1]).append("</Amount><DbCrdtFlg>")
                        .append(r[2]).append("</DbCrdtFlg><OppAcctNo>").append(r[3]).append("</OppAcctNo><Balance>").append(r[4])
                        .append("</Balance></opResult>");
                count++;
            }
        }
        return result("0", "交易成功", "<opResult><TotalCount>" + count + "</TotalCount></opResult><opResultSet>" + rows + "</opResultSet>");
    }

    private void pdf(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandInHttpServer.query(exchange.getRequestURI().getRawQuery(), GBK);
        String apsNo = query.getOrDefault("ApsNo", "");
        if (!sessions.contains(query.getOrDefault("dse_sessionId", "")) || apsNo.isEmpty()) {
            StandInHttpServer.answer(exchange, 403, null, new byte[0]);
            return;
        }
        try (Stream<Path> files = Files.walk(folder.getRoot(), 3)) {
            Path file = files.filter(Files::isRegularFile).filter(p -> receipt(p)[0].equals(apsNo)).findFirst().orElse(null);
            if (file == null) {
                StandInHttpServer.answer(exchange, 404, null, new byte[0]);
            } else {
                StandInHttpServer.answer(exchange, 200, "application/pdf", Files.readAllBytes(file));
            }
        }
    }

    /** ApsNo, Amount, DbCrdtFlg, OppAcctNo, Balance from the file's name. */
    private static String[] receipt(Path file) {
        String[] receipt = ReceiptFolder.fields(file, "0.00", "D", "", "0.00");
        receipt[1] = new BigDecimal(receipt[1]).toPlainString();
        return receipt;
    }

    private static String result(String code, String message, String data) {
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><BOSEBankData><opRep><retCode>" + code + "</retCode><errMsg>"
                + Xml.esc(message) + "</errMsg>" + data + "</opRep></BOSEBankData>";
    }

    private static Element parse(String xml) throws Exception {
        return Xml.parse(xml.trim().getBytes(GBK));
    }
}
