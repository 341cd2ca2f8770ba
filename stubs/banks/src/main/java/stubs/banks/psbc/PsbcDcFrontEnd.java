/**
 * Stand-in for the PSBC_DC bank's front end (023_dc): a TCP server answering the requests 2108 (the enterprise serial
 * numbers of an account's transactions) and 2064 (the receipt file of one of them) from a folder of receipt files, and
 * dropping the files it names into that folder's root, where SFTP and the front-end file service serve them.
 */
package stubs.banks.psbc;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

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
 * Framing, both ways: a 10-character head, the GBK byte length of the XML (5 digits), a further-frame flag ("0") and
 * the message type ("0000"), then the XML (GBK, with declaration) with root {@code root{Head{OpName, ..., OpRetCode,
 * OpRetMsg}, Param{...}}}; one request per connection, closed after the answer. OpRetCode 00 is success.
 * <ul>
 * <li>2108 (Param Query_Account, Begin_Date..End_Date): one {@code Param/RecordSet{EnterpriseID, Tx_Date, Tx_Amount,
 * Dc_Flag, Opp_Account}} per receipt of the account in the date range.</li>
 * <li>2064 (Param Tx_Date, EnterpriseID): writes the receipt as {@code 2064_<Tx_Date>_<EnterpriseID>.pdf} and answers
 * {@code Param/File_name}.</li>
 * </ul>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <EnterpriseID>_<Amount>_<D|C>[_<OppAccNo>].pdf}, e.g. {@code 5500123_150.00_D_6222001.pdf}; an
 * EnterpriseID is unique among the receipts of a day. A merch_id other than the one the stand-in was started with
 * (null = any) is answered with an error.
 */
public class PsbcDcFrontEnd implements AutoCloseable {

    public static final String SUCCESS = "00";
    public static final String ERR_MERCHANT = "E1";
    public static final String ERR_RECEIPT = "E2";
    public static final String ERR_REQUEST = "E9";

    private static final Charset GBK = Charset.forName("GBK");
    private static final int HEAD = 10;

    private final ReceiptFolder folder;
    private final String merchId;
    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "psbc-dc-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private PsbcDcFrontEnd(ReceiptFolder folder, String merchId, ServerSocket serverSocket) {
        this.folder = folder;
        this.merchId = merchId;
        this.serverSocket = serverSocket;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; merchId null = any. */
    public static PsbcDcFrontEnd start(int port, Path folder, String merchId) {
        try {
            PsbcDcFrontEnd frontEnd = new PsbcDcFrontEnd(new ReceiptFolder(folder), merchId,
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
     * {@code PsbcDcFrontEnd <port> <folder> [sftpPort] [filePort] [merchId]}: runs the stand-in, the folder's SFTP
     * server (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: PsbcDcFrontEnd <port> <folder> [sftpPort] [filePort] [merchId]");
            System.exit(2);
        }
        Path folder = Paths.get(args[1]);
        PsbcDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, args.length > 4 ? args[4] : null);
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", args.length > 2 ? Integer.parseInt(args[2]) : 0);
        FrontFileService files = FrontFileService.start(folder, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("PSBC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort()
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
            String head = new String(in.readNBytes(HEAD), GBK);
            byte[] body = toBytes(answer(in.readNBytes(Integer.parseInt(head.substring(0, 5).trim()))));
            OutputStream out = s.getOutputStream();
            out.write(String.format("%05d00000", body.length).getBytes(GBK));
            out.write(body);
            out.flush();
            s.shutdownOutput();
            in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            // the client went away; nothing to answer
        }
    }

    private Document answer(byte[] request) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        } catch (Exception e) {
            return answer(null, ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
        Element head = child(root, "Head");
        Element param = child(root, "Param");
        String opName = text(head, "OpName");
        if (merchId != null && !merchId.equals(text(head, "merch_id"))) {
            return answer(head, ERR_MERCHANT, "集团客户号[" + text(head, "merch_id") + "]未签约");
        }
        try {
            if ("2108".equals(opName)) {
                return records(head, param);
            }
            if ("2064".equals(opName)) {
                return receipt(head, param);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return answer(head, ERR_REQUEST, "不支持的交易[" + opName + "]");
    }

    private Document records(Element head, Element param) {
        String accNo = text(param, "Query_Account");
        Document answer = answer(head, SUCCESS, "交易成功");
        Element answerParam = child(answer.getDocumentElement(), "Param");
        LocalDate to = LocalDate.parse(text(param, "End_Date"), ReceiptFolder.DAY);
        for (LocalDate day = LocalDate.parse(text(param, "Begin_Date"), ReceiptFolder.DAY); !day.isAfter(to); day = day.plusDays(1)) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = receipt(file);
                Element record = add(answerParam, "RecordSet", null);
                add(record, "EnterpriseID", receipt[0]);
                add(record, "Tx_Date", ReceiptFolder.DAY.format(day));
                add(record, "Tx_Amount", receipt[1]);
                add(record, "Dc_Flag", receipt[2]);
                add(record, "Opp_Account", receipt[3]);
            }
        }
        return answer;
    }

    private Document receipt(Element head, Element param) throws IOException {
        String date = text(param, "Tx_Date");
        String enterpriseId = text(param, "EnterpriseID");
        LocalDate day = LocalDate.parse(date, ReceiptFolder.DAY);
        try (Stream<Path> accounts = Files.list(folder.getRoot())) {
            for (Path account : (Iterable<Path>) accounts.filter(Files::isDirectory).sorted()::iterator) {
                for (Path file : folder.files(account.getFileName().toString(), day)) {
                    if (receipt(file)[0].equals(enterpriseId)) {
                        String name = "2064_" + date + "_" + enterpriseId + ".pdf";
                        Files.copy(file, folder.getRoot().resolve(name), StandardCopyOption.REPLACE_EXISTING);
                        Document answer = answer(head, SUCCESS, "交易成功");
                        add(child(answer.getDocumentElement(), "Param"), "File_name", name);
                        return answer;
                    }
                }
            }
        }
        return answer(head, ERR_RECEIPT, "交易日期[" + date + "]企业流水[" + enterpriseId + "]的回单不存在");
    }

    /** EnterpriseID, Amount, D|C, the other account ("" when absent) from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D",
                parts.length > 3 ? parts[3] : ""};
    }

    private static Document answer(Element requestHead, String code, String message) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        document.setXmlStandalone(true);
        Element root = document.createElement("root");
        document.appendChild(root);
        Element head = add(root, "Head", null);
        add(head, "OpName", text(requestHead, "OpName"));
        add(head, "OpDate", text(requestHead, "OpDate"));
        add(head, "OpRetCode", code);
        add(head, "OpRetMsg", message);
        add(root, "Param", null);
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
