/**
 * Stand-in for the GZC_DC bank's direct-link front end (016_dc): answers the history detail request 10000001 and the
 * receipt file request 10000007 from a folder of receipt files.
 */
package stubs.banks.gzc;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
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

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;

/**
 * {@code POST} on any path, XML in UTF-8, root {@code Message{Head{E2BTrsCode, EntUserId, ...}, Body}}. Answers
 * {@code Message{Head{E2BRejCode, E2BRejMsg, E2BjnlNo}, Body}}, E2BRejCode 00000000 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<AC_NO>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <REFNBR>_<Amount>_<D|C>[_<counterparty account>].pdf}, e.g. {@code 8800123_100.00_D_6222001.pdf}.
 * <ul>
 * <li>10000001 (AC_NO, BeginDate..EndDate, PageIndex, PageSize): {@code Body{Size, List{Map{REFNBR, DEBIT_LND_FLG,
 * Amount, TX_CNTPTY_ACCT_NUM}}}} for the page of the account's receipt files in the date range;</li>
 * <li>10000007 (ReceiptList/Map{TransDate, TransSeq, DcFlag, TransAcNo}): {@code Body{Pdate}} = the base64 of the
 * receipt file whose REFNBR is TransSeq.</li>
 * </ul>
 * An account the folder does not hold or a receipt it does not hold is answered with an error code and message.
 */
public class GzcDcFrontEnd implements AutoCloseable {

    public static final String SUCCESS = "00000000";
    public static final String ERR_ACCOUNT = "E2B00002";
    public static final String ERR_RECEIPT = "E2B00003";
    public static final String ERR_REQUEST = "E2B00009";

    private final ReceiptFolder folder;
    private StandInHttpServer server;

    private GzcDcFrontEnd(ReceiptFolder folder) {
        this.folder = folder;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder. */
    public static GzcDcFrontEnd start(int port, Path folder) {
        GzcDcFrontEnd frontEnd = new GzcDcFrontEnd(new ReceiptFolder(folder));
        frontEnd.server = StandInHttpServer.start(port, Map.of("/", frontEnd::handle));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code GzcDcFrontEnd <port> <folder>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: GzcDcFrontEnd <port> <folder>");
            System.exit(2);
        }
        GzcDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("GZC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(StandInHttpServer.body(exchange))).getDocumentElement();
            answer = answer(request);
        } catch (Exception e) {
            answer = message(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "");
        }
        StandInHttpServer.answer(exchange, 200, "application/xml;charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private String answer(Element request) {
        String trsCode = text(child(request, "Head"), "E2BTrsCode");
        Element body = child(request, "Body");
        if ("10000001".equals(trsCode)) {
            return details(body);
        }
        if ("10000007".equals(trsCode)) {
            return file(child(child(body, "ReceiptList"), "Map"));
        }
        return message(ERR_REQUEST, "不支持的交易码[" + trsCode + "]", "");
    }

    private String details(Element body) {
        String accNo = text(body, "AC_NO");
        if (!folder.hasAccount(accNo)) {
            return message(ERR_ACCOUNT, "账号[" + accNo + "]不存在", "");
        }
        LocalDate from = LocalDate.parse(text(body, "BeginDate"), ReceiptFolder.DAY);
        LocalDate to = LocalDate.parse(text(body, "EndDate"), ReceiptFolder.DAY);
        int pageIndex = Math.max(Integer.parseInt(text(body, "PageIndex")), 1);
        int pageSize = Integer.parseInt(text(body, "PageSize"));
        List<String[]> rows = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (Path file : folder.files(accNo, day)) {
                rows.add(receipt(file));
            }
        }
        StringBuilder list = new StringBuilder();
        int size = 0;
        for (int i = (pageIndex - 1) * pageSize; i < rows.size() && size < pageSize; i++, size++) {
            String[] row = rows.get(i);
            list.append("<Map><REFNBR>").append(esc(row[0])).append("</REFNBR><DEBIT_LND_FLG>").append(esc(row[2]))
                    .append("</DEBIT_LND_FLG><Amount>").append(esc(row[1])).append("</Amount><TX_CNTPTY_ACCT_NUM>")
                    .append(esc(row[3])).append("</TX_CNTPTY_ACCT_NUM></Map>");
        }
        return message(SUCCESS, "交易成功", "<Size>" + size + "</Size><List>" + list + "</List>");
    }

    private String file(Element map) {
        String accNo = text(map, "TransAcNo");
        String seq = text(map, "TransSeq");
        String day = text(map, "TransDate");
        if (!folder.hasAccount(accNo)) {
            return message(ERR_ACCOUNT, "账号[" + accNo + "]不存在", "");
        }
        LocalDate date = LocalDate.parse(day, ReceiptFolder.DAY);
        for (Path file : folder.files(accNo, date)) {
            if (receipt(file)[0].equals(seq)) {
                byte[] content = folder.read(accNo, date, file.getFileName().toString());
                return message(SUCCESS, "交易成功", "<Pdate>" + Base64.getEncoder().encodeToString(content) + "</Pdate>");
            }
        }
        return message(ERR_RECEIPT, "交易日期[" + day + "]流水号[" + seq + "]的回单不存在", "");
    }

    /** REFNBR, Amount, D|C, counterparty account ("" when absent) from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D",
                parts.length > 3 ? parts[3] : ""};
    }

    private static String message(String code, String msg, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message><Head><E2BRejCode>" + code + "</E2BRejCode><E2BRejMsg>"
                + esc(msg) + "</E2BRejMsg><E2BjnlNo>" + System.nanoTime() + "</E2BjnlNo></Head><Body>" + body + "</Body></Message>";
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

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
