/**
 * Stand-in for the CBHB_DC bank's front end (006_dc): a TCP server answering the receipt requests EDSQ01 (print tasks of
 * an account as payer or payee), EDSQ02 (the receipt file of a print task) and the binary file command FILED3 (drop
 * that file where SFTP and the front-end file service serve it) from a folder of receipt files.
 */
package stubs.banks.cbhb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

/**
 * One port, one request per connection, closed after the answer:
 * <ul>
 * <li>XML (GBK, with declaration, no length prefix; the request ends with {@code </CBHB>}): root
 * {@code CBHB{head{..., TransCode, RespondCode, RespondInfo}, body{...}}}, RespondCode 000000 for success.
 * <ul>
 * <li>EDSQ01 (body BeginDate..EndDate, PayErAccNo or PayEeAccNo): {@code body/PrintTaskList/Record{PrintTaskId, Amount,
 * Vouch_Type}} per receipt of the account on the paying side (D) or the receiving side (C);
 * PrintTaskId is {@code <accNo>-<yyyyMMdd>-<HLOGN>}.</li>
 * <li>EDSQ02 (body PRINTTASKID, VOUCH_TYPE): {@code body{HLOGN, PDFUrl}}, PDFUrl = {@code <accNo>_<yyyyMMdd>_<HLOGN>.pdf}.</li>
 * </ul></li>
 * <li>FILED3: ASCII {@code "FILED3"}, a 4-digit length and a PDFUrl; the stand-in copies the receipt to the folder's
 * root under that name and answers {@code "FILED3"} plus 000000, or E20001 when it holds no such receipt.</li>
 * </ul>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <HLOGN>_<Amount>_<D|C>.pdf}, e.g. {@code 880012_150.00_D.pdf}. A CifNo other than the one the
 * stand-in was started with (null = any) is answered with an error.
 */
public class CbhbDcFrontEnd implements AutoCloseable {

    public static final String SUCCESS = "000000";
    public static final String ERR_CUSTOMER = "EDS001";
    public static final String ERR_TASK = "EDS002";
    public static final String ERR_REQUEST = "EDS009";
    public static final String FILE_NOT_FOUND = "E20001";
    public static final String VOUCH_TYPE = "01";

    private static final Charset GBK = Charset.forName("GBK");
    private static final String FILE_COMMAND = "FILED3";

    private final ReceiptFolder folder;
    private final String cifNo;
    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "cbhb-dc-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private CbhbDcFrontEnd(ReceiptFolder folder, String cifNo, ServerSocket serverSocket) {
        this.folder = folder;
        this.cifNo = cifNo;
        this.serverSocket = serverSocket;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; cifNo null = any. */
    public static CbhbDcFrontEnd start(int port, Path folder, String cifNo) {
        try {
            CbhbDcFrontEnd frontEnd = new CbhbDcFrontEnd(new ReceiptFolder(folder), cifNo,
                    new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
            frontEnd.executor.execute(frontEnd::accept);
            return frontEnd;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        executor.shutdownNow();
    }

    /**
     * {@code CbhbDcFrontEnd <port> <folder> [sftpPort] [filePort] [cifNo]}: runs the stand-in, the folder's SFTP server
     * (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: CbhbDcFrontEnd <port> <folder> [sftpPort] [filePort] [cifNo]");
            System.exit(2);
        }
        Path folder = Paths.get(args[1]);
        CbhbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, args.length > 4 ? args[4] : null);
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", args.length > 2 ? Integer.parseInt(args[2]) : 0);
        FrontFileService files = FrontFileService.start(folder, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("CBHB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort()
                + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath());
        Thread.currentThread().join();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            byte[] start = in.readNBytes(FILE_COMMAND.length());
            byte[] answer;
            if (FILE_COMMAND.equals(new String(start, StandardCharsets.US_ASCII))) {
                int length = Integer.parseInt(new String(in.readNBytes(4), StandardCharsets.US_ASCII));
                answer = (FILE_COMMAND + drop(new String(in.readNBytes(length), GBK))).getBytes(StandardCharsets.US_ASCII);
            } else {
                answer = answer(readXml(start, in));
            }
            OutputStream out = s.getOutputStream();
            out.write(answer);
            out.flush();
            s.shutdownOutput();
            in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            // the client went away; nothing to answer
        }
    }

    /** The request's bytes up to and including its closing root tag. */
    private static byte[] readXml(byte[] start, InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(start);
        byte[] end = "</CBHB>".getBytes(StandardCharsets.US_ASCII);
        int b;
        while (!endsWith(bytes.toByteArray(), end) && (b = in.read()) >= 0) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    private static boolean endsWith(byte[] bytes, byte[] end) {
        if (bytes.length < end.length) {
            return false;
        }
        for (int i = 0; i < end.length; i++) {
            if (bytes[bytes.length - end.length + i] != end[i]) {
                return false;
            }
        }
        return true;
    }

    private byte[] answer(byte[] request) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        } catch (Exception e) {
            return toBytes(answer(null, ERR_REQUEST, "报文格式错误：" + e.getMessage()));
        }
        Element head = child(root, "head");
        Element body = child(root, "body");
        String transCode = text(head, "TransCode");
        if (cifNo != null && !cifNo.equals(text(head, "CifNo"))) {
            return toBytes(answer(head, ERR_CUSTOMER, "客户号[" + text(head, "CifNo") + "]不存在"));
        }
        if ("EDSQ01".equals(transCode)) {
            return toBytes(printTasks(head, body));
        }
        if ("EDSQ02".equals(transCode)) {
            return toBytes(printTask(head, body));
        }
        return toBytes(answer(head, ERR_REQUEST, "不支持的交易[" + transCode + "]"));
    }

    private Document printTasks(Element head, Element body) {
        String payer = text(body, "PayErAccNo");
        String accNo = payer.isEmpty() ? text(body, "PayEeAccNo") : payer;
        String side = payer.isEmpty() ? "C" : "D";
        Document answer = answer(head, SUCCESS, "交易成功");
        Element list = add(child(answer.getDocumentElement(), "body"), "PrintTaskList", null);
        LocalDate to = LocalDate.parse(text(body, "EndDate"), ReceiptFolder.DAY);
        for (LocalDate day = LocalDate.parse(text(body, "BeginDate"), ReceiptFolder.DAY); !day.isAfter(to); day = day.plusDays(1)) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = receipt(file);
                if (side.equals(receipt[2])) {
                    Element record = add(list, "Record", null);
                    add(record, "PrintTaskId", accNo + "-" + ReceiptFolder.DAY.format(day) + "-" + receipt[0]);
                    add(record, "Amount", receipt[1]);
                    add(record, "Vouch_Type", VOUCH_TYPE);
                }
            }
        }
        return answer;
    }

    private Document printTask(Element head, Element body) {
        String[] task = text(body, "PRINTTASKID").split("-");
        Path file = task.length == 3 ? find(task[0], task[1], task[2]) : null;
        if (file == null) {
            return answer(head, ERR_TASK, "打印任务[" + text(body, "PRINTTASKID") + "]不存在");
        }
        Document answer = answer(head, SUCCESS, "交易成功");
        Element answerBody = child(answer.getDocumentElement(), "body");
        add(answerBody, "HLOGN", task[2]);
        add(answerBody, "PDFUrl", task[0] + "_" + task[1] + "_" + task[2] + ".pdf");
        return answer;
    }

    /** Copies the receipt a PDFUrl names to the folder's root under that name; the FILED3 answer code. */
    private String drop(String pdfUrl) {
        String[] parts = pdfUrl.endsWith(".pdf") ? pdfUrl.substring(0, pdfUrl.length() - 4).split("_") : new String[0];
        Path file = parts.length == 3 ? find(parts[0], parts[1], parts[2]) : null;
        if (file == null) {
            return FILE_NOT_FOUND;
        }
        try {
            Files.copy(file, folder.getRoot().resolve(pdfUrl), StandardCopyOption.REPLACE_EXISTING);
            return SUCCESS;
        } catch (IOException e) {
            return "999999";
        }
    }

    private Path find(String accNo, String date, String hlogn) {
        try {
            for (Path file : folder.files(accNo, LocalDate.parse(date, ReceiptFolder.DAY))) {
                if (receipt(file)[0].equals(hlogn)) {
                    return file;
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /** HLOGN, Amount, D|C from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D"};
    }

    private static Document answer(Element requestHead, String code, String info) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Element root = document.createElement("CBHB");
        document.appendChild(root);
        Element head = add(root, "head", null);
        add(head, "Locale", "zh_CN");
        add(head, "RequestTime", text(requestHead, "RequestTime"));
        add(head, "RespondTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        add(head, "UserId", text(requestHead, "UserId"));
        add(head, "CifNo", text(requestHead, "CifNo"));
        add(head, "TransCode", text(requestHead, "TransCode"));
        add(head, "ClientSeqno", text(requestHead, "ClientSeqno"));
        add(head, "RespondCode", code);
        add(head, "RespondInfo", info);
        add(root, "body", null);
        return document;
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
