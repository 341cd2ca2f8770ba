/**
 * Stand-in for the ABC_DC bank's front end (001_dc): a TCP server answering the receipt requests CMRA25 (the day's
 * receipt bundle), CQRA10 (the day's detail file of an account) and CMRA76 (one transaction's receipt) from a folder of
 * receipt files, and dropping the files it names into that folder's root, where SFTP and the front-end file service
 * serve them.
 */
package stubs.banks.abc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;

/**
 * Framing, both ways: a 7-character head, {@code "0" + <byte length of the XML>} padded with spaces, then the XML
 * (GBK, no declaration) with root {@code ap}; one request per connection, closed after the answer. Answers:
 * {@code ap{CCTransCode, ReqSeqNo, RespCode, RespInfo, RxtInfo, FileFlag, Cmp{BatchFileName}}}; RespCode 0000 with
 * RespInfo {@value #SUCCESS_INFO} for success, FileFlag 0 when there is nothing to give.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <JrnNo>_<Amt>[_<CrAccNo>].pdf}, e.g. {@code 10023_150.00_6228480000000000011.pdf}.
 * <ul>
 * <li>CMRA25 (Corp/StartDate): writes {@code <CorpNo>_<yyyyMMdd>.zip} holding {@code <accNo>/<accNo>-<yyyyMMdd>-<JrnNo>.pdf}
 * for every account with receipts that day; BatchFileName is its name.</li>
 * <li>CQRA10 (Cmp/DbAccNo, DbProv, DbCur, Corp/StartDate..EndDate): writes the detail file
 * {@code CQRA10_<DbAccNo>_<StartDate>_<EndDate>.txt} (GBK, one '|'-separated line per receipt: [0] DbProv, [1] DbAccNo,
 * [2] DbCur, [3] date, [5] JrnNo, [10] CrProv, [11] CrAccNo, [12] CrCur, [18] Amt).</li>
 * <li>CMRA76 (Cmp/DbAccNo, TrDate, JrnNo): writes the receipt as {@code CMRA76_<DbAccNo>_<TrDate>_<JrnNo>.pdf}.</li>
 * </ul>
 * An account is found by its folder name, or by the folder whose name ends with the 15/19-digit form the bank is sent.
 * A CorpNo other than the one the stand-in was started with (null = any) is answered with an error.
 */
public class AbcDcFrontEnd implements AutoCloseable {

    public static final String SUCCESS = "0000";
    public static final String SUCCESS_INFO = "交易成功";
    public static final String ERR_CORP = "2001";
    public static final String ERR_REQUEST = "2009";

    private static final Charset GBK = Charset.forName("GBK");
    private static final int HEAD = 7;

    private final ReceiptFolder folder;
    private final String corpNo;
    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "abc-dc-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private AbcDcFrontEnd(ReceiptFolder folder, String corpNo, ServerSocket serverSocket) {
        this.folder = folder;
        this.corpNo = corpNo;
        this.serverSocket = serverSocket;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; corpNo null = any. */
    public static AbcDcFrontEnd start(int port, Path folder, String corpNo) {
        try {
            AbcDcFrontEnd frontEnd = new AbcDcFrontEnd(new ReceiptFolder(folder), corpNo,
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
     * {@code AbcDcFrontEnd <port> <folder> [sftpPort] [filePort] [corpNo]}: runs the stand-in, the folder's SFTP server
     * (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: AbcDcFrontEnd <port> <folder> [sftpPort] [filePort] [corpNo]");
            System.exit(2);
        }
        Path folder = Paths.get(args[1]);
        AbcDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, args.length > 4 ? args[4] : null);
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", args.length > 2 ? Integer.parseInt(args[2]) : 0);
        FrontFileService files = FrontFileService.start(folder, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("ABC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort()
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
            int length = Integer.parseInt(new String(in.readNBytes(HEAD), GBK).trim());
            String answer;
            try {
                Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(new String(in.readNBytes(length), GBK)))).getDocumentElement();
                answer = answer(request);
            } catch (Exception e) {
                answer = toXml(answer(null, ERR_REQUEST, "报文格式错误：" + e.getMessage()));
            }
            byte[] body = answer.getBytes(GBK);
            OutputStream out = s.getOutputStream();
            out.write(String.format("%-7s", "0" + body.length).getBytes(GBK));
            out.write(body);
            out.flush();
            s.shutdownOutput();
            in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            // the client went away; nothing to answer
        }
    }

    private String answer(Element request) throws IOException {
        String code = text(request, "CCTransCode");
        if (corpNo != null && !corpNo.equals(text(request, "CorpNo"))) {
            return toXml(answer(request, ERR_CORP, "企业[" + text(request, "CorpNo") + "]未签约"));
        }
        Document answer = answer(request, SUCCESS, SUCCESS_INFO);
        String fileName;
        if ("CMRA25".equals(code)) {
            fileName = bundle(LocalDate.parse(text(child(request, "Corp"), "StartDate"), ReceiptFolder.DAY), text(request, "CorpNo"));
        } else if ("CQRA10".equals(code)) {
            fileName = details(request);
        } else if ("CMRA76".equals(code)) {
            fileName = receipt(child(request, "Cmp"));
        } else {
            return toXml(answer(request, ERR_REQUEST, "不支持的交易[" + code + "]"));
        }
        add(answer.getDocumentElement(), "FileFlag", fileName == null ? "0" : "1");
        add(add(answer.getDocumentElement(), "Cmp", null), "BatchFileName", fileName == null ? "" : fileName);
        return toXml(answer);
    }

    /** The day's bundle of every account, or null when no account has receipts that day. */
    private String bundle(LocalDate day, String corp) throws IOException {
        String date = ReceiptFolder.DAY.format(day);
        String name = (corp == null || corp.isEmpty() ? "CMRA25" : corp) + "_" + date + ".zip";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean any = false;
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> accounts = Files.list(folder.getRoot())) {
            for (Path account : (Iterable<Path>) accounts.filter(Files::isDirectory).sorted()::iterator) {
                String accNo = account.getFileName().toString();
                for (Path file : folder.files(accNo, day)) {
                    zip.putNextEntry(new ZipEntry(accNo + "/" + accNo + "-" + date + "-" + receipt(file)[0] + ".pdf"));
                    zip.write(Files.readAllBytes(file));
                    zip.closeEntry();
                    any = true;
                }
            }
        }
        if (!any) {
            return null;
        }
        Files.write(folder.getRoot().resolve(name), bytes.toByteArray());
        return name;
    }

    /** The detail file of the account over the dates, or null when it has no receipts then. */
    private String details(Element request) throws IOException {
        Element cmp = child(request, "Cmp");
        Element corp = child(request, "Corp");
        String accNo = text(cmp, "DbAccNo");
        String prov = text(cmp, "DbProv");
        String cur = text(cmp, "DbCur");
        String start = text(corp, "StartDate");
        String end = text(corp, "EndDate");
        String account = account(accNo);
        StringBuilder lines = new StringBuilder();
        for (LocalDate day = LocalDate.parse(start, ReceiptFolder.DAY); account != null
                && !day.isAfter(LocalDate.parse(end, ReceiptFolder.DAY)); day = day.plusDays(1)) {
            for (Path file : folder.files(account, day)) {
                String[] receipt = receipt(file);
                String[] fields = new String[19];
                Arrays.fill(fields, "");
                fields[0] = prov;
                fields[1] = accNo;
                fields[2] = cur;
                fields[3] = ReceiptFolder.DAY.format(day);
                fields[5] = receipt[0];
                fields[10] = prov;
                fields[11] = receipt[2];
                fields[12] = cur;
                fields[18] = receipt[1];
                lines.append(String.join("|", fields)).append("\r\n");
            }
        }
        if (lines.length() == 0) {
            return null;
        }
        String name = "CQRA10_" + accNo + "_" + start + "_" + end + ".txt";
        Files.write(folder.getRoot().resolve(name), lines.toString().getBytes(GBK));
        return name;
    }

    /** The receipt of the transaction, or null when the folder does not hold it. */
    private String receipt(Element cmp) throws IOException {
        String accNo = text(cmp, "DbAccNo");
        String date = text(cmp, "TrDate");
        String jrnNo = text(cmp, "JrnNo");
        String account = account(accNo);
        if (account == null) {
            return null;
        }
        for (Path file : folder.files(account, LocalDate.parse(date, ReceiptFolder.DAY))) {
            if (receipt(file)[0].equals(jrnNo)) {
                String name = "CMRA76_" + accNo + "_" + date + "_" + jrnNo + ".pdf";
                Files.copy(file, folder.getRoot().resolve(name), StandardCopyOption.REPLACE_EXISTING);
                return name;
            }
        }
        return null;
    }

    /** The folder name of the account the bank is sent (its 15/19-digit form), or null. */
    private String account(String accNo) throws IOException {
        if (folder.hasAccount(accNo)) {
            return accNo;
        }
        List<String> names = new ArrayList<>();
        try (Stream<Path> accounts = Files.list(folder.getRoot())) {
            accounts.filter(Files::isDirectory).map(p -> p.getFileName().toString()).filter(n -> n.endsWith(accNo)).forEach(names::add);
        }
        return names.isEmpty() ? null : names.get(0);
    }

    /** JrnNo, Amt, CrAccNo ("" when absent) from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : ""};
    }

    private static Document answer(Element request, String code, String info) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Element root = document.createElement("ap");
        document.appendChild(root);
        add(root, "CCTransCode", text(request, "CCTransCode"));
        add(root, "ReqSeqNo", text(request, "ReqSeqNo"));
        add(root, "RespCode", code);
        add(root, "RespInfo", info);
        add(root, "RxtInfo", SUCCESS.equals(code) ? "" : info);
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

    private static String toXml(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
