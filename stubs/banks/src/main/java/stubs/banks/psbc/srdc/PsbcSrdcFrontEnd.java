/**
 * Stand-in for the PSBC_SRDC bank's direct-link 2.0 front end (022_srdc): answers the transaction detail query 1026 and
 * the receipt file request 5006 from a folder of receipt files, over TCP and over HTTP.
 */
package stubs.banks.psbc.srdc;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;

/**
 * GBK XML {@code root{Head{OpName, Outsys_Code, merch_id, OpDate}, Param{...}}}; answers {@code root{Head{OpRetCode,
 * OpRetMsg}, Param{...}}}, OpRetCode 000000 for success. Over TCP (127.0.0.1, the port asked for) both ways carry a
 * 10-character head: the XML's GBK byte length as 5 digits, a more-messages flag and "0000"; the connection is closed
 * after the answer. Over HTTP (its own port) the XML goes bare in a POST to any path.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <receiptNo>_<amount>[_<oppAccNo>[_<oppName>]].pdf} (or {@code .zip}), e.g.
 * {@code 7001_100.00_6222001_ACME.pdf}; its modification time gives the transaction time.
 * <ul>
 * <li>1026 (Query_Account, Begin_Date..End_Date, PageNo from "0", PageNum): one {@code RecordSet{Query_Account, Name,
 * Account, Bank, Bank_Serial, Trans_Date, Trans_Time, Reserved2 = receiptNo, Amount}} per receipt of the page, and
 * {@code NextPage} (the next page number, or -1 on the last page); 012717 when there is none.</li>
 * <li>5006 (Account, Tx_Date, Unique_serial = receiptNo): pushes the receipt file into {@code <root>/outbox/} (where
 * the SFTP server and the front-end file service serve it) and answers {@code Param/File_name}.</li>
 * </ul>
 * A group number other than the one the stand-in was started with, an account the folder does not hold, or a receipt it
 * does not hold is answered with an error code and message.
 */
public class PsbcSrdcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    /** The folder (under the receipt folder) the bank pushes requested files into. */
    public static final String OUTBOX = "outbox";
    public static final String SUCCESS = "000000";
    public static final String NO_DATA = "012717";
    public static final String ERR_GROUP = "E00001";
    public static final String ERR_ACCOUNT = "E00002";
    public static final String ERR_RECEIPT = "E00003";
    public static final String ERR_REQUEST = "E00009";

    private final ReceiptFolder folder;
    private final String groupNum;
    private final ServerSocket serverSocket;
    private StandInHttpServer httpServer;

    private PsbcSrdcFrontEnd(ReceiptFolder folder, String groupNum, ServerSocket serverSocket) {
        this.folder = folder;
        this.groupNum = groupNum;
        this.serverSocket = serverSocket;
    }

    /**
     * Starts the front end on 127.0.0.1, TCP at tcpPort and HTTP at httpPort (0 = any free port), over the folder;
     * groupNum is the group customer number it accepts (null = any).
     */
    public static PsbcSrdcFrontEnd start(int tcpPort, int httpPort, Path folder, String groupNum) {
        try {
            PsbcSrdcFrontEnd frontEnd = new PsbcSrdcFrontEnd(new ReceiptFolder(folder), groupNum,
                    new ServerSocket(tcpPort, 50, InetAddress.getByName("127.0.0.1")));
            Thread thread = new Thread(frontEnd::acceptLoop, "psbc-srdc-stand-in");
            thread.setDaemon(true);
            thread.start();
            frontEnd.httpServer = StandInHttpServer.start(httpPort, Map.of("/", frontEnd::handleHttp));
            return frontEnd;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getPort();
    }

    @Override
    public void close() {
        httpServer.close();
        try {
            serverSocket.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * {@code PsbcSrdcFrontEnd <tcpPort> <httpPort> <folder> [sftpPort] [filePort] [groupNum]}: runs the stand-in, the
     * folder's SFTP server (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 3) {
            System.err.println("usage: PsbcSrdcFrontEnd <tcpPort> <httpPort> <folder> [sftpPort] [filePort] [groupNum]");
            System.exit(2);
        }
        Path folder = Paths.get(args[2]);
        PsbcSrdcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), folder, args.length > 5 ? args[5] : null);
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", args.length > 3 ? Integer.parseInt(args[3]) : 0);
        FrontFileService files = FrontFileService.start(folder, args.length > 4 ? Integer.parseInt(args[4]) : 0);
        System.out.println("PSBC_SRDC stand-in on 127.0.0.1: tcp " + frontEnd.getPort() + ", http " + frontEnd.getHttpPort()
                + ", SFTP on " + sftp.getPort() + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath()
                + " (pushed files in " + OUTBOX + "/)");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serveTcp(socket), "psbc-srdc-stand-in-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveTcp(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            DataInputStream data = new DataInputStream(in);
            byte[] head = new byte[10];
            data.readFully(head);
            byte[] xml = new byte[Integer.parseInt(new String(head, 0, 5, GBK).trim())];
            data.readFully(xml);
            byte[] answer = toBytes(answer(xml));
            out.write(String.format("%05d00000", answer.length).getBytes(GBK));
            out.write(answer);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no head
        }
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        StandInHttpServer.answer(exchange, 200, "application/xml;charset=GBK", toBytes(answer(StandInHttpServer.body(exchange))));
    }

    private Document answer(byte[] xml) {
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml))
                    .getDocumentElement();
            Element head = child(request, "Head");
            Element param = child(request, "Param");
            if (head == null || param == null) {
                return error(ERR_REQUEST, "报文缺少Head或Param");
            }
            if (groupNum != null && !groupNum.equals(text(head, "merch_id"))) {
                return error(ERR_GROUP, "集团客户号[" + text(head, "merch_id") + "]不存在");
            }
            String opName = text(head, "OpName");
            if ("1026".equals(opName)) {
                return details(param);
            }
            if ("5006".equals(opName)) {
                return receiptFile(param);
            }
            return error(ERR_REQUEST, "不支持的交易[" + opName + "]");
        } catch (Exception e) {
            return error(ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
    }

    private Document details(Element param) throws Exception {
        String accNo = text(param, "Query_Account");
        if (!folder.hasAccount(accNo)) {
            return error(ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        LocalDate from = LocalDate.parse(text(param, "Begin_Date"), ReceiptFolder.DAY);
        LocalDate to = LocalDate.parse(text(param, "End_Date"), ReceiptFolder.DAY);
        List<String[]> records = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (Path file : folder.files(accNo, day)) {
                String[] r = receipt(file);
                LocalDateTime time = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault());
                records.add(new String[]{r[3], r[2], r[0], ReceiptFolder.DAY.format(day),
                        time.format(DateTimeFormatter.ofPattern("HHmmss")), r[1]});
            }
        }
        int page = text(param, "PageNo").isEmpty() ? 0 : Integer.parseInt(text(param, "PageNo"));
        int size = text(param, "PageNum").isEmpty() ? 30 : Integer.parseInt(text(param, "PageNum"));
        int first = page * size;
        if (first >= records.size()) {
            return error(NO_DATA, "没有更多数据");
        }
        Document answer = success();
        Element answerParam = child(answer.getDocumentElement(), "Param");
        add(answerParam, "NextPage", first + size < records.size() ? String.valueOf(page + 1) : "-1");
        for (String[] record : records.subList(first, Math.min(first + size, records.size()))) {
            Element set = add(answerParam, "RecordSet", null);
            add(set, "Query_Account", accNo);
            add(set, "Name", record[0]);
            add(set, "Account", record[1]);
            add(set, "Bank", "中国邮政储蓄银行");
            add(set, "Bank_Serial", record[2]);
            add(set, "Trans_Date", record[3]);
            add(set, "Trans_Time", record[4]);
            add(set, "Reserved2", record[2]);
            add(set, "Amount", record[5]);
        }
        return answer;
    }

    private Document receiptFile(Element param) throws Exception {
        String accNo = text(param, "Account");
        if (!folder.hasAccount(accNo)) {
            return error(ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        String receiptNo = text(param, "Unique_serial");
        LocalDate day = LocalDate.parse(text(param, "Tx_Date"), ReceiptFolder.DAY);
        for (Path file : folder.files(accNo, day)) {
            if (receipt(file)[0].equals(receiptNo)) {
                Path outbox = Files.createDirectories(folder.getRoot().resolve(OUTBOX));
                Files.copy(file, outbox.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                Document answer = success();
                add(child(answer.getDocumentElement(), "Param"), "File_name", file.getFileName().toString());
                return answer;
            }
        }
        return error(ERR_RECEIPT, "交易日期[" + text(param, "Tx_Date") + "]回单号[" + receiptNo + "]的回单不存在");
    }

    /** receiptNo, amount, oppAccNo, oppName from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "0",
                parts.length > 3 ? parts[3] : "-"};
    }

    private static Document success() throws Exception {
        Document answer = answer(SUCCESS, "交易成功");
        add(answer.getDocumentElement(), "Param", null);
        return answer;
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
        Element root = document.createElement("root");
        document.appendChild(root);
        Element head = add(root, "Head", null);
        add(head, "OpRetCode", code);
        add(head, "OpRetMsg", message);
        return document;
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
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
            transformer.setOutputProperty(OutputKeys.ENCODING, "GBK");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
