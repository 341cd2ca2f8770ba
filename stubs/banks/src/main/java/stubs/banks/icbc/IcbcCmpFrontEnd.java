/**
 * Stand-in for the ICBC_CMP bank's NC front end (019_cmp, the CMP "NCSafeClient" HTTP service): answers the history
 * detail query QHISD from a folder of receipt files.
 */
package stubs.banks.icbc;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;

/**
 * HTTP on 127.0.0.1, {@code POST /servlet/ICBCCMPAPIReqServlet}, GBK: the form {@code Version=..&TransCode=..&
 * BankCode=102&GroupCIS=..&zipFlag=0&ID=..&PackageID=..&Cert=&reqData=<XML>} (the XML is not URL-encoded and comes
 * last); the answer is {@code reqData=<Base64 of the reply XML>}, or {@code errorCode=<code>} when the form is not
 * accepted. The reply XML echoes {@code CMS/eb/pub} and adds {@code RetCode} (0 = success) and {@code RetMsg}.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <serialNo>_<amount>_<D|C>[_<oppAccNo>[_<oppName>]].pdf} (D: the account pays, C: it receives).
 * <ul>
 * <li>QHISD (in: AccNo, BeginDate, EndDate yyyyMMdd, NextTag): {@code out{AccNo, CurrType, NextTag, rd*}}, one
 * {@code rd{Drcrf 1|2, DebitAmount, CreditAmount, Balance (cents), RecipAccNo, RecipName, RecipBkName1, Summary, Ref,
 * UseCN, Date, Time, OnlySequence, ...}} per transaction of the range, {@value #PAGE_SIZE} a page, NextTag the index of
 * the next page's first transaction (empty on the last page); RetCode {@value #NO_DATA} when the range has none.</li>
 * </ul>
 * A GroupCIS other than the one the stand-in was started with is refused with an errorCode; an account the folder does
 * not hold is answered with its RetCode and RetMsg.
 */
public class IcbcCmpFrontEnd implements AutoCloseable {

    public static final String URI = "/servlet/ICBCCMPAPIReqServlet";
    public static final Charset GBK = Charset.forName("GBK");
    public static final String SUCCESS = "0";
    public static final String NO_DATA = "B0116";
    public static final String ERR_ACCOUNT = "B2006";
    public static final String ERR_REQUEST = "9999";
    public static final String ERR_CIS = "40972";
    public static final int PAGE_SIZE = 10;

    private final ReceiptFolder folder;
    private final String groupCis;
    private StandInHttpServer server;

    private IcbcCmpFrontEnd(ReceiptFolder folder, String groupCis) {
        this.folder = folder;
        this.groupCis = groupCis;
    }

    /**
     * Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; groupCis is the group CIS
     * number it accepts (null = any).
     */
    public static IcbcCmpFrontEnd start(int port, Path folder, String groupCis) {
        IcbcCmpFrontEnd frontEnd = new IcbcCmpFrontEnd(new ReceiptFolder(folder), groupCis);
        frontEnd.server = StandInHttpServer.start(port, Map.of(URI, frontEnd::handle));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code IcbcCmpFrontEnd <port> <folder> [GroupCIS]}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "IcbcCmpFrontEnd <port> <folder> [GroupCIS]");
        IcbcCmpFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]), StandInMain.arg(args, 2));
        StandInMain.serve("ICBC_CMP stand-in on 127.0.0.1:" + frontEnd.getPort() + URI + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String form = new String(StandInHttpServer.body(exchange), GBK);
        String answer;
        int xmlAt = form.indexOf("reqData=");
        if (xmlAt < 0) {
            answer = "errorCode=" + ERR_REQUEST;
        } else if (groupCis != null && !groupCis.equals(field(form.substring(0, xmlAt), "GroupCIS"))) {
            answer = "errorCode=" + ERR_CIS;
        } else {
            try {
                Element request = Xml.parse(form.substring(xmlAt + "reqData=".length()));
                answer = "reqData=" + Base64.getEncoder().encodeToString(Xml.toBytes(reply(request), GBK.name(), true));
            } catch (Exception e) {
                answer = "errorCode=" + ERR_REQUEST;
            }
        }
        StandInHttpServer.answer(exchange, 200, "text/plain;charset=GBK", answer.getBytes(GBK));
    }

    private Document reply(Element request) {
        Element eb = Xml.child(request, "eb");
        Element pub = Xml.child(eb, "pub");
        Element in = Xml.child(eb, "in");
        Document reply = Xml.document("CMS");
        reply.setXmlStandalone(true);
        Element replyEb = Xml.add(reply.getDocumentElement(), "eb", null);
        Element replyPub = (Element) reply.importNode(pub, true);
        replyEb.appendChild(replyPub);
        String transCode = Xml.text(pub, "TransCode");
        if (!"QHISD".equals(transCode)) {
            return result(reply, replyPub, ERR_REQUEST, "不支持的交易[" + transCode + "]");
        }
        String accNo = Xml.text(in, "AccNo");
        if (!folder.hasAccount(accNo)) {
            return result(reply, replyPub, ERR_ACCOUNT, "账号[" + accNo + "]不属于该集团");
        }
        List<LocalDate> days = ReceiptFolder.days(Xml.text(in, "BeginDate"), Xml.text(in, "EndDate"));
        List<Element> rows = new ArrayList<>();
        BigDecimal balance = BigDecimal.ZERO;
        for (LocalDate day : days) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = ReceiptFolder.fields(file, "0.00", "D", "", "");
                String cents = new BigDecimal(receipt[1]).movePointRight(2).setScale(0).toPlainString();
                boolean debit = "D".equals(receipt[2]);
                balance = debit ? balance.subtract(new BigDecimal(receipt[1])) : balance.add(new BigDecimal(receipt[1]));
                Element rd = reply.createElement("rd");
                Xml.add(rd, "Drcrf", debit ? "1" : "2");
                Xml.add(rd, "DebitAmount", debit ? cents : "0");
                Xml.add(rd, "CreditAmount", debit ? "0" : cents);
                Xml.add(rd, "Balance", balance.movePointRight(2).setScale(0).toPlainString());
                Xml.add(rd, "RecipAccNo", receipt[3]);
                Xml.add(rd, "RecipName", receipt[4]);
                Xml.add(rd, "RecipBkName1", "");
                Xml.add(rd, "Summary", debit ? "付款" : "收款");
                Xml.add(rd, "PostScript", "");
                Xml.add(rd, "Ref", "");
                Xml.add(rd, "UseCN", debit ? "付款" : "收款");
                Xml.add(rd, "Date", ReceiptFolder.DAY.format(day));
                Xml.add(rd, "Time", "00.00.00");
                Xml.add(rd, "VouhNo", receipt[0]);
                Xml.add(rd, "OnlySequence", receipt[0]);
                rows.add(rd);
            }
        }
        if (rows.isEmpty()) {
            return result(reply, replyPub, NO_DATA, "没有符合条件的记录");
        }
        int first = (int) Math.max(Xml.number(Xml.text(in, "NextTag"), 0), 0);
        result(reply, replyPub, SUCCESS, "交易成功");
        Element out = Xml.add(replyEb, "out", null);
        Xml.add(out, "AccNo", accNo);
        Xml.add(out, "CurrType", "001");
        Xml.add(out, "NextTag", first + PAGE_SIZE < rows.size() ? String.valueOf(first + PAGE_SIZE) : "");
        for (Element rd : rows.subList(Math.min(first, rows.size()), Math.min(first + PAGE_SIZE, rows.size()))) {
            out.appendChild(rd);
        }
        return reply;
    }

    private static Document result(Document reply, Element pub, String code, String message) {
        Xml.add(pub, "RetCode", code);
        Xml.add(pub, "RetMsg", message);
        return reply;
    }

    private static String field(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }
}
