/**
 * Stand-in for the ICBC_CMP bank's NC front end (019_cmp, the CMP "NCSafeClient" HTTP service): answers the history
 * detail query QHISD from a folder of receipt files.
 */
package stubs.banks.icbc;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;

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
        if (args.length < 2) {
            System.err.println("usage: IcbcCmpFrontEnd <port> <folder> [GroupCIS]");
            System.exit(2);
        }
        IcbcCmpFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("ICBC_CMP stand-in on 127.0.0.1:" + frontEnd.getPort() + URI + " serving " + Paths.get(args[1]).toAbsolutePath());
        Thread.currentThread().join();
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
                Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new InputStreamReader(new ByteArrayInputStream(
                                form.substring(xmlAt + "reqData=".length()).getBytes(GBK)), GBK))).getDocumentElement();
                answer = "reqData=" + Base64.getEncoder().encodeToString(toBytes(reply(request)));
            } catch (Exception e) {
                answer = "errorCode=" + ERR_REQUEST;
            }
        }
        StandInHttpServer.answer(exchange, 200, "text/plain;charset=GBK", answer.getBytes(GBK));
    }

    private Document reply(Element request) throws Exception {
        Element eb = child(request, "eb");
        Element pub = child(eb, "pub");
        Element in = child(eb, "in");
        Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        reply.setXmlStandalone(true);
        Element replyEb = add(add(reply, null, "CMS"), "eb", null);
        Element replyPub = (Element) reply.importNode(pub, true);
        replyEb.appendChild(replyPub);
        String transCode = text(pub, "TransCode");
        if (!"QHISD".equals(transCode)) {
            return result(reply, replyPub, ERR_REQUEST, "不支持的交易[" + transCode + "]");
        }
        String accNo = text(in, "AccNo");
        if (!folder.hasAccount(accNo)) {
            return result(reply, replyPub, ERR_ACCOUNT, "账号[" + accNo + "]不属于该集团");
        }
        LocalDate from = LocalDate.parse(text(in, "BeginDate"), ReceiptFolder.DAY);
        LocalDate to = LocalDate.parse(text(in, "EndDate"), ReceiptFolder.DAY);
        List<Element> rows = new ArrayList<>();
        BigDecimal balance = BigDecimal.ZERO;
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = receipt(file);
                String cents = new BigDecimal(receipt[1]).movePointRight(2).setScale(0).toPlainString();
                boolean debit = "D".equals(receipt[2]);
                balance = debit ? balance.subtract(new BigDecimal(receipt[1])) : balance.add(new BigDecimal(receipt[1]));
                Element rd = reply.createElement("rd");
                add(rd, "Drcrf", debit ? "1" : "2");
                add(rd, "DebitAmount", debit ? cents : "0");
                add(rd, "CreditAmount", debit ? "0" : cents);
                add(rd, "Balance", balance.movePointRight(2).setScale(0).toPlainString());
                add(rd, "RecipAccNo", receipt[3]);
                add(rd, "RecipName", receipt[4]);
                add(rd, "RecipBkName1", "");
                add(rd, "Summary", debit ? "付款" : "收款");
                add(rd, "PostScript", "");
                add(rd, "Ref", "");
                add(rd, "UseCN", debit ? "付款" : "收款");
                add(rd, "Date", ReceiptFolder.DAY.format(day));
                add(rd, "Time", "00.00.00");
                add(rd, "VouhNo", receipt[0]);
                add(rd, "OnlySequence", receipt[0]);
                rows.add(rd);
            }
        }
        if (rows.isEmpty()) {
            return result(reply, replyPub, NO_DATA, "没有符合条件的记录");
        }
        int first = (int) Math.max(parseOr(text(in, "NextTag"), 0), 0);
        result(reply, replyPub, SUCCESS, "交易成功");
        Element out = add(replyEb, "out", null);
        add(out, "AccNo", accNo);
        add(out, "CurrType", "001");
        add(out, "NextTag", first + PAGE_SIZE < rows.size() ? String.valueOf(first + PAGE_SIZE) : "");
        for (Element rd : rows.subList(Math.min(first, rows.size()), Math.min(first + PAGE_SIZE, rows.size()))) {
            out.appendChild(rd);
        }
        return reply;
    }

    private static Document result(Document reply, Element pub, String code, String message) {
        add(pub, "RetCode", code);
        add(pub, "RetMsg", message);
        return reply;
    }

    /** serialNo, amount, D|C, oppAccNo, oppName ("" when absent) from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D",
                parts.length > 3 ? parts[3] : "", parts.length > 4 ? parts[4] : ""};
    }

    private static String field(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static long parseOr(String text, long otherwise) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? "" : element.getTextContent().trim();
    }

    private static Element add(Document document, Element parent, String name) {
        Element element = document.createElement(name);
        if (parent == null) {
            document.appendChild(element);
        } else {
            parent.appendChild(element);
        }
        return element;
    }

    private static Element add(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static byte[] toBytes(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, GBK.name());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
