/**
 * Stand-in for the ZYB_DC bank's direct-link front end (031_receipt): answers the history detail query B2EActTrsQry and
 * the receipt print B2EEleReceiptPrintDetailPrint from a folder of receipt files.
 */
package stubs.banks.zyb;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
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
 * {@code POST /b2e/<TrsCode>.do?userPassword=<password>&SIGDATA=0...}, XML in GBK, root
 * {@code Message{Head{TrsCode, ...}, Body}}. Answers {@code Message{Sys_Head{ReturnCode, ReturnMsg}, Body}},
 * ReturnCode 000000 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<AcNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <Reference>_<Amount>_<D|C>[_<counterparty account>].pdf}, e.g. {@code 8800123_100.00_D_6222001.pdf}.
 * <ul>
 * <li>B2EActTrsQry (AcNo, BeginDate..EndDate, PageCount, PageNo): {@code Body{TotleCount, List{Map{Reference, Amount,
 * DcFlag, OppAcNo}}}} for the page of the account's receipt files in the date range;</li>
 * <li>B2EEleReceiptPrintDetailPrint (AcNo, BeginDate..EndDate, SeqList/Row/SeqNo): {@code Body{FileName, FileContent}},
 * the base64 of the receipt file whose Reference is SeqNo.</li>
 * </ul>
 * A password other than the one the stand-in was started with, an account the folder does not hold or a receipt it
 * does not hold is answered with an error code and message.
 */
public class ZybDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String SUCCESS = "000000";
    public static final String ERR_PASSWORD = "EB0001";
    public static final String ERR_ACCOUNT = "EB0002";
    public static final String ERR_RECEIPT = "EB0003";
    public static final String ERR_REQUEST = "EB0009";

    private final ReceiptFolder folder;
    private final String password;
    private StandInHttpServer server;

    private ZybDcFrontEnd(ReceiptFolder folder, String password) {
        this.folder = folder;
        this.password = password;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; password null = any. */
    public static ZybDcFrontEnd start(int port, Path folder, String password) {
        ZybDcFrontEnd frontEnd = new ZybDcFrontEnd(new ReceiptFolder(folder), password);
        frontEnd.server = StandInHttpServer.start(port, Map.of("/b2e/", frontEnd::handle));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code ZybDcFrontEnd <port> <folder> [password]}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: ZybDcFrontEnd <port> <folder> [password]");
            System.exit(2);
        }
        ZybDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("ZYB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + "/b2e/ serving " + Paths.get(args[1]).toAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String trsCode = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
            String query = exchange.getRequestURI().getRawQuery();
            String given = "";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("userPassword=")) {
                    given = URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8);
                }
            }
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(StandInHttpServer.body(exchange))).getDocumentElement();
            Element body = child(request, "Body");
            String accNo = text(body, "AcNo");
            if (password != null && !password.equals(given)) {
                answer = message(ERR_PASSWORD, "用户密码错误", "");
            } else if (!folder.hasAccount(accNo)) {
                answer = message(ERR_ACCOUNT, "账号[" + accNo + "]不存在", "");
            } else if ("B2EActTrsQry".equals(trsCode)) {
                answer = details(body, accNo);
            } else if ("B2EEleReceiptPrintDetailPrint".equals(trsCode)) {
                answer = print(body, accNo);
            } else {
                answer = message(ERR_REQUEST, "不支持的交易[" + trsCode + "]", "");
            }
        } catch (Exception e) {
            answer = message(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "");
        }
        StandInHttpServer.answer(exchange, 200, "text/xml;charset=GBK", answer.getBytes(GBK));
    }

    private String details(Element body, String accNo) {
        List<String[]> rows = new ArrayList<>();
        for (LocalDate day : days(body)) {
            for (Path file : folder.files(accNo, day)) {
                rows.add(receipt(file));
            }
        }
        int pageCount = Integer.parseInt(text(body, "PageCount"));
        int pageNo = Math.max(Integer.parseInt(text(body, "PageNo")), 1);
        StringBuilder list = new StringBuilder();
        for (int i = (pageNo - 1) * pageCount; i < rows.size() && i < pageNo * pageCount; i++) {
            String[] row = rows.get(i);
            list.append("<Map><Reference>").append(esc(row[0])).append("</Reference><Amount>").append(esc(row[1]))
                    .append("</Amount><DcFlag>").append(esc(row[2])).append("</DcFlag><OppAcNo>").append(esc(row[3]))
                    .append("</OppAcNo></Map>");
        }
        return message(SUCCESS, "交易成功", "<TotleCount>" + rows.size() + "</TotleCount><List>" + list + "</List>");
    }

    private String print(Element body, String accNo) {
        String seqNo = text(child(child(body, "SeqList"), "Row"), "SeqNo");
        for (LocalDate day : days(body)) {
            for (Path file : folder.files(accNo, day)) {
                if (receipt(file)[0].equals(seqNo)) {
                    String name = file.getFileName().toString();
                    String content = Base64.getEncoder().encodeToString(folder.read(accNo, day, name));
                    return message(SUCCESS, "交易成功", "<FileName>" + esc(name) + "</FileName><FileContent>" + content + "</FileContent>");
                }
            }
        }
        return message(ERR_RECEIPT, "流水号[" + seqNo + "]的回单不存在", "");
    }

    private static List<LocalDate> days(Element body) {
        List<LocalDate> days = new ArrayList<>();
        LocalDate to = LocalDate.parse(text(body, "EndDate"), ReceiptFolder.DAY);
        for (LocalDate day = LocalDate.parse(text(body, "BeginDate"), ReceiptFolder.DAY); !day.isAfter(to); day = day.plusDays(1)) {
            days.add(day);
        }
        return days;
    }

    /** Reference, Amount, D|C, counterparty account ("" when absent) from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D",
                parts.length > 3 ? parts[3] : ""};
    }

    private static String message(String code, String msg, String body) {
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><Message><Sys_Head><ReturnCode>" + code + "</ReturnCode><ReturnMsg>"
                + esc(msg) + "</ReturnMsg></Sys_Head><Body>" + body + "</Body></Message>";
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
