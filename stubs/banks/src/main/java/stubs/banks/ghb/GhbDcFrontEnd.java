/**
 * Stand-in for the GHB_DC bank's enterprise gateway (015_dc): answers the receipt list request ZTSA63Q03 and the receipt
 * file request ZTSA63Q24 from a folder of receipt files.
 */
package stubs.banks.ghb;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;

/**
 * One HTTP endpoint, {@code POST /ghbankgayway4ent/rest/gayway}, XML in UTF-8 with declaration, root {@code ROOT}; the
 * transaction is named by {@code TRNCD}. Answers: {@code ROOT{RSPCD, RSPMSG, ...}}, RSPCD 000000 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<ACCTNO>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <HOSTSEQNO>_<TRNAMT>_<DRCRFLAG>[_<OPPOACCTNO>].pdf}, e.g. {@code 8800123_100.00_D_6222001.pdf}.
 * <ul>
 * <li>ZTSA63Q03 (ACCTNO, BGNDT..ENDDT, BGNROWNO, RQROWNUM): one {@code ROW{DRCRFLAG, TRNAMT, OPPOACCTNO, TRNDT,
 * HOSTSEQNO}} per receipt file of the account in the date range.</li>
 * <li>ZTSA63Q24 (ACCTNO, TRNDT, TRNSEQNO): {@code CONTENT} = the base64 of the receipt file whose HOSTSEQNO is
 * TRNSEQNO.</li>
 * </ul>
 * A customer number other than the one the stand-in was started with, an account the folder does not hold, or a
 * receipt it does not hold is answered with an error code and message.
 */
public class GhbDcFrontEnd implements AutoCloseable {

    public static final String URI = "/ghbankgayway4ent/rest/gayway";
    public static final String SUCCESS = "000000";
    public static final String ERR_CUSTOMER = "EB0001";
    public static final String ERR_ACCOUNT = "EB0002";
    public static final String ERR_RECEIPT = "EB0003";
    public static final String ERR_REQUEST = "EB0009";

    private final ReceiptFolder folder;
    private final String custNo;
    private StandInHttpServer server;

    private GhbDcFrontEnd(ReceiptFolder folder, String custNo) {
        this.folder = folder;
        this.custNo = custNo;
    }

    /**
     * Starts the gateway on 127.0.0.1 at the port (0 = any free port) over the folder; custNo is the customer number it
     * accepts (null = any).
     */
    public static GhbDcFrontEnd start(int port, Path folder, String custNo) {
        GhbDcFrontEnd frontEnd = new GhbDcFrontEnd(new ReceiptFolder(folder), custNo);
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

    /** {@code GhbDcFrontEnd <port> <folder> [custNo]}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: GhbDcFrontEnd <port> <folder> [custNo]");
            System.exit(2);
        }
        GhbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("GHB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + URI + " serving " + Paths.get(args[1]).toAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Document answer;
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(StandInHttpServer.body(exchange))).getDocumentElement();
            answer = answer(request);
        } catch (Exception e) {
            answer = error(ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
        StandInHttpServer.answer(exchange, 200, "text/xml;charset=UTF-8", toBytes(answer));
    }

    private Document answer(Element request) throws Exception {
        String trncd = text(request, "TRNCD");
        if (custNo != null && !custNo.equals(text(request, "CUSTNO"))) {
            return error(ERR_CUSTOMER, "客户号[" + text(request, "CUSTNO") + "]不存在");
        }
        String accNo = text(request, "ACCTNO");
        if (!folder.hasAccount(accNo)) {
            return error(ERR_ACCOUNT, "账号[" + accNo + "]未开通电子回单服务");
        }
        if ("ZTSA63Q03".equals(trncd)) {
            return list(request, accNo);
        }
        if ("ZTSA63Q24".equals(trncd)) {
            return file(request, accNo);
        }
        return error(ERR_REQUEST, "不支持的交易码[" + trncd + "]");
    }

    private Document list(Element request, String accNo) throws Exception {
        LocalDate from = LocalDate.parse(text(request, "BGNDT"), ReceiptFolder.DAY);
        LocalDate to = LocalDate.parse(text(request, "ENDDT"), ReceiptFolder.DAY);
        long firstRow = parseOr(text(request, "BGNROWNO"), 1);
        long rowCount = parseOr(text(request, "RQROWNUM"), Long.MAX_VALUE);
        List<String[]> rows = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = receipt(file);
                rows.add(new String[]{receipt[2], receipt[1], receipt[3], ReceiptFolder.DAY.format(day), receipt[0]});
            }
        }
        Document answer = success();
        Element root = answer.getDocumentElement();
        for (long i = Math.max(firstRow, 1) - 1; i < rows.size() && i - (firstRow - 1) < rowCount; i++) {
            String[] row = rows.get((int) i);
            Element element = child(root, "ROW", null);
            child(element, "DRCRFLAG", row[0]);
            child(element, "TRNAMT", row[1]);
            if (row[2] != null) {
                child(element, "OPPOACCTNO", row[2]);
            }
            child(element, "TRNDT", row[3]);
            child(element, "HOSTSEQNO", row[4]);
        }
        return answer;
    }

    private Document file(Element request, String accNo) throws Exception {
        String day = text(request, "TRNDT");
        String seqNo = text(request, "TRNSEQNO");
        LocalDate date = LocalDate.parse(day, ReceiptFolder.DAY);
        for (Path file : folder.files(accNo, date)) {
            if (receipt(file)[0].equals(seqNo)) {
                Document answer = success();
                byte[] content = folder.read(accNo, date, file.getFileName().toString());
                child(answer.getDocumentElement(), "CONTENT", Base64.getEncoder().encodeToString(content));
                return answer;
            }
        }
        return error(ERR_RECEIPT, "交易日期[" + day + "]流水号[" + seqNo + "]的回单不存在");
    }

    /** HOSTSEQNO, TRNAMT, DRCRFLAG, OPPOACCTNO (null when absent) from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D",
                parts.length > 3 ? parts[3] : null};
    }

    private static long parseOr(String text, long otherwise) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static String text(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return node.getTextContent().trim();
            }
        }
        return "";
    }

    private static Document success() throws Exception {
        return answer(SUCCESS, "交易成功");
    }

    private static Document error(String code, String message) {
        try {
            return answer(code, message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document answer(String code, String message) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.setXmlStandalone(true);
        Element root = document.createElement("ROOT");
        document.appendChild(root);
        child(root, "RSPCD", code);
        child(root, "RSPMSG", message);
        return document;
    }

    private static Element child(Element parent, String name, String text) {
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
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
