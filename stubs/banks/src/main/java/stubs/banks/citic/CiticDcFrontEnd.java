/**
 * Stand-in for the CITIC_DC bank's direct-link front end (010_receipt): answers the receipt list request DLEDDRSQ and the
 * receipt file request DLEDDRDL from a folder of receipt files.
 */
package stubs.banks.citic;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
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
 * {@code POST} on any path, XML in GBK, root {@code stream{action, userName, ...}}. Answers
 * {@code stream{status, statusText, ...}}, status AAAAAAA for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <brseqNo>_<amount>_<D|C>[_<counterparty account>].pdf}, e.g.
 * {@code 2024010588001234567800001_100.00_D_6222001.pdf}. billType is {@value #BILL_TYPE} for every receipt.
 * <ul>
 * <li>DLEDDRSQ (accNo, startDate..endDate, pageSize, startNo from 1): {@code totalCount} and
 * {@code list{row{brseqNo, billType, payerAccNo, payeeAccNo, cdfg}}} for the page of the account's receipt files in
 * the date range (the account is the payer of a D receipt, the payee of a C receipt);</li>
 * <li>DLEDDRDL (accNo, transDate, billType, brseqNo): {@code fileName} and {@code fileContent} = the base64 of the receipt file
 * whose brseqNo it is.</li>
 * </ul>
 * A user other than the one the stand-in was started with, an account the folder does not hold or a receipt it does
 * not hold is answered with an error status and text.
 */
public class CiticDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String SUCCESS = "AAAAAAA";
    public static final String ERR_USER = "DLE0001";
    public static final String ERR_ACCOUNT = "DLE0002";
    public static final String ERR_RECEIPT = "DLE0003";
    public static final String ERR_REQUEST = "DLE0009";
    public static final String BILL_TYPE = "1";

    private final ReceiptFolder folder;
    private final String userName;
    private StandInHttpServer server;

    private CiticDcFrontEnd(ReceiptFolder folder, String userName) {
        this.folder = folder;
        this.userName = userName;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; userName null = any. */
    public static CiticDcFrontEnd start(int port, Path folder, String userName) {
        CiticDcFrontEnd frontEnd = new CiticDcFrontEnd(new ReceiptFolder(folder), userName);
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

    /** {@code CiticDcFrontEnd <port> <folder> [userName]}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: CiticDcFrontEnd <port> <folder> [userName]");
            System.exit(2);
        }
        CiticDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("CITIC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(StandInHttpServer.body(exchange))).getDocumentElement();
            String action = text(request, "action");
            String accNo = text(request, "accNo");
            if (userName != null && !userName.equals(text(request, "userName"))) {
                answer = reply(ERR_USER, "用户[" + text(request, "userName") + "]不存在", "");
            } else if (!folder.hasAccount(accNo)) {
                answer = reply(ERR_ACCOUNT, "账号[" + accNo + "]不存在", "");
            } else if ("DLEDDRSQ".equals(action)) {
                answer = list(request, accNo);
            } else if ("DLEDDRDL".equals(action)) {
                answer = file(request, accNo);
            } else {
                answer = reply(ERR_REQUEST, "不支持的交易[" + action + "]", "");
            }
        } catch (Exception e) {
            answer = reply(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "");
        }
        StandInHttpServer.answer(exchange, 200, "application/xml;charset=GBK", answer.getBytes(GBK));
    }

    private String list(Element request, String accNo) {
        List<String[]> rows = new ArrayList<>();
        LocalDate to = LocalDate.parse(text(request, "endDate"), ReceiptFolder.DAY);
        for (LocalDate day = LocalDate.parse(text(request, "startDate"), ReceiptFolder.DAY); !day.isAfter(to); day = day.plusDays(1)) {
            for (Path file : folder.files(accNo, day)) {
                rows.add(receipt(file));
            }
        }
        int startNo = Math.max(Integer.parseInt(text(request, "startNo")), 1);
        int pageSize = Integer.parseInt(text(request, "pageSize"));
        StringBuilder list = new StringBuilder();
        for (int i = startNo - 1; i < rows.size() && i < startNo - 1 + pageSize; i++) {
            String[] row = rows.get(i);
            boolean debit = "D".equals(row[2]);
            list.append("<row><brseqNo>").append(esc(row[0])).append("</brseqNo><billType>").append(BILL_TYPE)
                    .append("</billType><payerAccNo>").append(esc(debit ? accNo : row[3])).append("</payerAccNo><payeeAccNo>")
                    .append(esc(debit ? row[3] : accNo)).append("</payeeAccNo><cdfg>").append(esc(row[2])).append("</cdfg></row>");
        }
        return reply(SUCCESS, "交易成功", "<totalCount>" + rows.size() + "</totalCount><list>" + list + "</list>");
    }

    private String file(Element request, String accNo) {
        String brseqNo = text(request, "brseqNo");
        LocalDate date = LocalDate.parse(text(request, "transDate"), ReceiptFolder.DAY);
        for (Path file : folder.files(accNo, date)) {
            if (receipt(file)[0].equals(brseqNo)) {
                String name = file.getFileName().toString();
                String content = Base64.getEncoder().encodeToString(folder.read(accNo, date, name));
                return reply(SUCCESS, "交易成功", "<fileName>" + esc(name) + "</fileName><fileContent>" + content + "</fileContent>");
            }
        }
        return reply(ERR_RECEIPT, "回单[" + brseqNo + "]不存在", "");
    }

    /** brseqNo, amount, D|C, counterparty account ("" when absent) from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D",
                parts.length > 3 ? parts[3] : ""};
    }

    private static String reply(String status, String statusText, String rest) {
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><stream><status>" + status + "</status><statusText>" + esc(statusText)
                + "</statusText>" + rest + "</stream>";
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
