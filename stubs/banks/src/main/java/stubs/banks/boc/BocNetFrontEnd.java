/**
 * Stand-in for the BOC_NET bank's B2E enterprise front end (002_net): sign-in b2e0001, the receipt file request b2e0500
 * and the statement requests b2e0358, b2e0359, b2e0360, answered from a folder of receipt and statement files.
 */
package stubs.banks.boc;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;
import stubs.banks.common.Zip;

/**
 * One HTTP endpoint, {@code POST /B2EC/E2BServlet}, XML in UTF-8: root {@code bocb2e}, {@code head{termid, trnid,
 * custid, cusopr, trncod, token}}, then {@code trans/trn-<code>-rq/<code>-rq}. The answer echoes the head and carries
 * {@code trans/trn-<code>-rs/status{rspcod, rspmsg}} (B001 = success) and the reply data; a request that cannot be
 * taken at all (unreadable, unknown trncod, token not signed in) gets {@code trans/trn-b2eerror-rs{status, rspmsg}}.
 * <ul>
 * <li>b2e0001 (custdt, oprpwd): signs in; head/token is the session token (valid for the hour it was issued and the
 * next, the same for every stand-in instance, so a token cached by the client survives a restart).</li>
 * <li>b2e0500 (datescope from..to, confirmdata/actacn, insid): zips the account's receipts of those days from
 * {@code <folder>/<accNo>/<yyyyMMdd>/<receiptNo>.pdf} as entries {@code <yyyyMMdd>+<accNo>+<receiptNo>.pdf}, pushes the
 * zip to {@code <folder>/out/<accNo>_<from>_<insid>.zip} (the folder that the SFTP server and the front-end file
 * service serve) and answers its name in {@code b2e0500-rs/filename}. The amount scope is not applied.</li>
 * <li>b2e0358 (checkmonth, conagrno, [overdueflag], begnum, recnum): one statement per account whose folder has a
 * month folder {@code <folder>/<accNo>/<yyyyMM>/} with files: {@code b2e0358-rs{cif, stmtnum, conagrno, checkmonth,
 * overdueflag}}, stmtnum = {@code ST<yyyyMM><accNo>}, overdueflag 1 for the current and the previous month and 0 for
 * older ones; with overdueflag in the request only statements with that flag; totalnum and backnum.</li>
 * <li>b2e0359 (stmtnum): pushes {@code out/<stmtnum>.zip.gz}, a gzip of a zip of the statement's files, and answers its
 * name.</li>
 * <li>b2e0360 (stmtnum, isrestore, confirmdata*): balance feedback; isrestore 0 = balances agree, 1 = they differ and
 * every confirmdata must name the statement's account with numeric bokbal and amount. Answer
 * {@code b2e0360-rs/status}.</li>
 * </ul>
 */
public class BocNetFrontEnd implements AutoCloseable {

    public static final String URI = "/B2EC/E2BServlet";
    public static final String OUT_DIR = "out";
    public static final String SUCCESS = "B001";
    public static final String ERR_SIGN_IN = "B101";
    public static final String ERR_ACCOUNT = "B102";
    public static final String ERR_NO_DATA = "B103";
    public static final String ERR_STATEMENT = "B104";
    public static final String ERR_FEEDBACK = "B105";
    public static final String ERR_TOKEN = "B107";
    public static final String ERR_REQUEST = "B109";

    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");

    private final ReceiptFolder folder;
    private final String custid;
    private final String oprpwd;
    private StandInHttpServer server;

    private BocNetFrontEnd(ReceiptFolder folder, String custid, String oprpwd) {
        this.folder = folder;
        this.custid = custid;
        this.oprpwd = oprpwd;
    }

    /**
     * Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; custid and oprpwd are the
     * customer and password it signs in (null = any).
     */
    public static BocNetFrontEnd start(int port, Path folder, String custid, String oprpwd) {
        BocNetFrontEnd frontEnd = new BocNetFrontEnd(new ReceiptFolder(folder), custid, oprpwd);
        frontEnd.server = StandInHttpServer.start(port, Map.of(URI, frontEnd::handle));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The folder the pushed files go to ({@code <folder>/out}). */
    public Path getOutDir() {
        return folder.getRoot().resolve(OUT_DIR);
    }

    @Override
    public void close() {
        server.close();
    }

    /**
     * {@code BocNetFrontEnd <port> <folder> [sftpPort fileServicePort [custid oprpwd]]}: runs the front end, and over
     * {@code <folder>} an SFTP server (user and password "boc") and the front-end file service (ports 0 or absent = any
     * free port), until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "BocNetFrontEnd <port> <folder> [sftpPort fileServicePort [custid oprpwd]]");
        Path root = Paths.get(args[1]);
        BocNetFrontEnd frontEnd = start(Integer.parseInt(args[0]), root, args.length > 5 ? args[4] : null, args.length > 5 ? args[5] : null);
        FolderSftpServer sftp = FolderSftpServer.start(root, "boc", "boc", args.length > 3 ? Integer.parseInt(args[2]) : 0);
        FrontFileService files = FrontFileService.start(root, StandInMain.port(args, 3));
        StandInMain.serve("BOC_NET stand-in on 127.0.0.1:" + frontEnd.getPort() + URI + ", SFTP on port " + sftp.getPort()
                + ", front-end file service on port " + files.getPort() + ", serving " + root.toAbsolutePath()
                + " (pushed files in /" + OUT_DIR + ")");
    }

    /** The token of a signed-in customer and operator for the hour {@code hour} (hours since the epoch). */
    static String token(String custid, String cusopr, long hour) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("B2E|" + custid + "|" + cusopr + "|" + hour).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(digest, 0, 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long currentHour() {
        return ChronoUnit.HOURS.between(LocalDateTime.of(1970, 1, 1, 0, 0), LocalDateTime.now());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        Head head = new Head();
        try {
            Element root = Xml.parse(StandInHttpServer.body(exchange));
            Element headElement = Xml.required(root, "head");
            head.termid = Xml.text(headElement, "termid");
            head.trnid = Xml.text(headElement, "trnid");
            head.custid = Xml.text(headElement, "custid");
            head.cusopr = Xml.text(headElement, "cusopr");
            head.trncod = Xml.text(headElement, "trncod");
            head.token = Xml.text(headElement, "token");
            Element rq = Xml.required(Xml.required(Xml.required(root, "trans"), "trn-" + head.trncod + "-rq"), head.trncod + "-rq");
            answer = answer(head, rq);
        } catch (Exception e) {
            answer = envelope(head, "<trn-b2eerror-rs><status>" + ERR_REQUEST + "</status><rspmsg>" + Xml.esc("报文格式错误："
                    + e.getMessage()) + "</rspmsg></trn-b2eerror-rs>");
        }
        StandInHttpServer.answer(exchange, 200, "text/xml;charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private String answer(Head head, Element rq) throws Exception {
        if ("b2e0001".equals(head.trncod)) {
            return signIn(head, rq);
        }
        long hour = currentHour();
        if (!token(head.custid, head.cusopr, hour).equals(head.token) && !token(head.custid, head.cusopr, hour - 1).equals(head.token)) {
            return envelope(head, "<trn-b2eerror-rs><status>" + ERR_TOKEN + "</status><rspmsg>token无效，请重新签到</rspmsg></trn-b2eerror-rs>");
        }
        switch (head.trncod) {
            case "b2e0500":
                return receiptFile(head, rq);
            case "b2e0358":
                return statements(head, rq);
            case "b2e0359":
                return statementFile(head, rq);
            case "b2e0360":
                return feedback(head, rq);
            default:
                return envelope(head, "<trn-b2eerror-rs><status>" + ERR_REQUEST + "</status><rspmsg>不支持的交易[" + Xml.esc(head.trncod)
                        + "]</rspmsg></trn-b2eerror-rs>");
        }
    }

    private String signIn(Head head, Element rq) {
        if ((custid != null && !custid.equals(head.custid)) || (oprpwd != null && !oprpwd.equals(Xml.text(rq, "oprpwd")))) {
            return reply(head, ERR_SIGN_IN, "客户号或操作员密码错误", "");
        }
        head.token = token(head.custid, head.cusopr, currentHour());
        return reply(head, SUCCESS, "签到成功", "");
    }

    private String receiptFile(Head head, Element rq) throws IOException {
        Element confirmdata = Xml.required(Xml.required(rq, "multidata"), "confirmdata");
        String accNo = Xml.text(confirmdata, "actacn");
        if (!folder.hasAccount(accNo)) {
            return reply(head, ERR_ACCOUNT, "账号[" + accNo + "]未开通电子回单服务", "");
        }
        Element datescope = Xml.required(rq, "datescope");
        LocalDate from = LocalDate.parse(Xml.text(datescope, "from"), ReceiptFolder.DAY);
        LocalDate to = LocalDate.parse(Xml.text(datescope, "to"), ReceiptFolder.DAY);
        Path out = Files.createDirectories(getOutDir());
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (LocalDate day : ReceiptFolder.days(from, to)) {
            for (Path file : folder.files(accNo, day)) {
                entries.put(ReceiptFolder.DAY.format(day) + "+" + accNo + "+" + file.getFileName(), ReceiptFolder.read(file));
            }
        }
        if (entries.isEmpty()) {
            return reply(head, ERR_NO_DATA, "账号[" + accNo + "]在" + Xml.text(datescope, "from") + "至" + Xml.text(datescope, "to")
                    + "无回单", "");
        }
        Path zip = Files.write(out.resolve(accNo + "_" + ReceiptFolder.DAY.format(from) + "_" + Xml.text(rq, "insid") + ".zip"),
                Zip.of(entries));
        return reply(head, SUCCESS, "交易成功", "<b2e0500-rs><filename>" + Xml.esc(zip.getFileName().toString()) + "</filename></b2e0500-rs>");
    }

    private String statements(Head head, Element rq) throws IOException {
        String checkmonth = Xml.text(rq, "checkmonth");
        YearMonth month = YearMonth.parse(checkmonth, MONTH);
        String overdueflag = month.isBefore(YearMonth.now().minusMonths(1)) ? "0" : "1";
        String wanted = Xml.text(rq, "overdueflag");
        List<String> accounts = new ArrayList<>();
        if (wanted.isEmpty() || wanted.equals(overdueflag)) {
            try (Stream<Path> list = Files.list(folder.getRoot())) {
                list.filter(p -> hasFiles(p.resolve(checkmonth))).map(p -> p.getFileName().toString()).sorted().forEach(accounts::add);
            }
        }
        int begnum = Integer.parseInt(Xml.text(rq, "begnum").isEmpty() ? "0" : Xml.text(rq, "begnum"));
        int recnum = Integer.parseInt(Xml.text(rq, "recnum").isEmpty() ? "35" : Xml.text(rq, "recnum"));
        StringBuilder rows = new StringBuilder();
        int backnum = 0;
        for (int i = begnum; i < accounts.size() && backnum < recnum; i++, backnum++) {
            rows.append("<b2e0358-rs><cif>").append(Xml.esc(head.custid)).append("</cif><stmtnum>ST").append(checkmonth)
                    .append(Xml.esc(accounts.get(i))).append("</stmtnum><conagrno>").append(Xml.esc(Xml.text(rq, "conagrno")))
                    .append("</conagrno><checkmonth>").append(checkmonth).append("</checkmonth><overdueflag>").append(overdueflag)
                    .append("</overdueflag></b2e0358-rs>");
        }
        return reply(head, SUCCESS, "交易成功", "<totalnum>" + accounts.size() + "</totalnum><backnum>" + backnum + "</backnum>" + rows);
    }

    private String statementFile(Head head, Element rq) throws IOException {
        String stmtnum = Xml.text(rq, "stmtnum");
        Path dir = statementDir(stmtnum);
        if (dir == null) {
            return reply(head, ERR_STATEMENT, "对账单[" + stmtnum + "]不存在", "");
        }
        Path gz = Files.createDirectories(getOutDir()).resolve(stmtnum + ".zip.gz");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (Stream<Path> list = Files.list(dir)) {
            for (Path file : (Iterable<Path>) list.filter(Files::isRegularFile).sorted()::iterator) {
                entries.put(file.getFileName().toString(), ReceiptFolder.read(file));
            }
        }
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
            out.write(Zip.of(entries));
        }
        return reply(head, SUCCESS, "交易成功", "<b2e0359-rs><filename>" + Xml.esc(gz.getFileName().toString()) + "</filename></b2e0359-rs>");
    }

    private String feedback(Head head, Element rq) {
        String stmtnum = Xml.text(rq, "stmtnum");
        if (statementDir(stmtnum) == null) {
            return reply(head, ERR_STATEMENT, "对账单[" + stmtnum + "]不存在", "");
        }
        String accNo = stmtnum.substring(2 + 6);
        String isrestore = Xml.text(rq, "isrestore");
        String code = SUCCESS;
        String message = "余额对账反馈成功";
        if ("1".equals(isrestore)) {
            List<Element> confirmdata = children(Xml.required(rq, "multidata"), "confirmdata");
            if (confirmdata.isEmpty()) {
                code = ERR_FEEDBACK;
                message = "余额不符时须反馈账户明细";
            }
            for (Element data : confirmdata) {
                if (!accNo.equals(Xml.text(data, "actacn")) || !isNumber(Xml.text(data, "bokbal")) || !isNumber(Xml.text(data, "amount"))) {
                    code = ERR_FEEDBACK;
                    message = "反馈账户[" + Xml.text(data, "actacn") + "]不属于对账单[" + stmtnum + "]或金额有误";
                }
            }
        } else if (!"0".equals(isrestore)) {
            code = ERR_FEEDBACK;
            message = "isrestore[" + isrestore + "]无效";
        }
        return reply(head, SUCCESS, "交易成功", "<b2e0360-rs><status><rspcod>" + code + "</rspcod><rspmsg>" + Xml.esc(message)
                + "</rspmsg></status></b2e0360-rs>");
    }

    /** The month folder of a statement number {@code ST<yyyyMM><accNo>}, or null when there is no such statement. */
    private Path statementDir(String stmtnum) {
        if (!stmtnum.matches("ST\\d{6}[^/\\\\.]+")) {
            return null;
        }
        Path dir = folder.getRoot().resolve(stmtnum.substring(8)).resolve(stmtnum.substring(2, 8));
        return hasFiles(dir) ? dir : null;
    }

    private static boolean hasFiles(Path dir) {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.anyMatch(Files::isRegularFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean isNumber(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String reply(Head head, String code, String message, String data) {
        return envelope(head, "<trn-" + head.trncod + "-rs><status><rspcod>" + code + "</rspcod><rspmsg>" + Xml.esc(message)
                + "</rspmsg></status>" + data + "</trn-" + head.trncod + "-rs>");
    }

    private static String envelope(Head head, String trans) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bocb2e version=\"120\" security=\"true\" locale=\"zh_CN\"><head>"
                + "<termid>" + Xml.esc(head.termid) + "</termid><trnid>" + Xml.esc(head.trnid) + "</trnid><custid>" + Xml.esc(head.custid)
                + "</custid><cusopr>" + Xml.esc(head.cusopr) + "</cusopr><trncod>" + Xml.esc(head.trncod) + "</trncod><token>"
                + Xml.esc(head.token) + "</token></head><trans>" + trans + "</trans></bocb2e>";
    }

    private static final class Head {
        String termid = "";
        String trnid = "";
        String custid = "";
        String cusopr = "";
        String trncod = "";
        String token = "";
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
