/**
 * Stand-in for the DLB_DC bank's front end (014_dc): a TCP server answering the receipt requests 416B200110A (the
 * summary file of an account's transactions) and 416B3012 (one transaction's receipt file) from a folder of receipt
 * files, and dropping the files it names into that folder's root, where SFTP and the front-end file service serve them.
 */
package stubs.banks.dlb;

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
 * Framing, both ways: a 10-digit length (of what follows), {@code "00"}, then the XML (GBK, no declaration) with root
 * {@code ap{head{tr_code, ..., succ_flag}, body{...}}}; one request per connection, closed after the answer. succ_flag
 * 0 is success.
 * <ul>
 * <li>416B200110A (body acno, start_date..end_date, cms_corp_no): writes the summary file
 * {@code 416B200110A_<acno>_<start_date>_<end_date>.txt} (GBK, '|'-separated, a title line, then one line per receipt:
 * acno|date|time|crdr_flag|amt|rcv_acno|host_serial_no) and answers {@code body/file_name}.</li>
 * <li>416B3012 (body tr_acdt, acno, host_serial_no): writes the receipt as
 * {@code 416B3012_<acno>_<tr_acdt>_<host_serial_no>.pdf} and answers {@code body{pay_acno, tr_acdt, host_serial_no,
 * rcv_acno, amt, crdr_flag, ReportFileFlag=1, ErrInfo, ReportFileName}}.</li>
 * </ul>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <host_serial_no>_<amt>_<D|C>[_<OppAccNo>].pdf}, e.g. {@code 77001_150.00_C_6222001.pdf}.
 * A cms_corp_no other than the one the stand-in was started with (null = any) is answered with an error.
 */
public class DlbDcFrontEnd implements AutoCloseable {

    public static final String SUCCESS = "0";
    public static final String FAILURE = "1";

    private static final Charset GBK = Charset.forName("GBK");
    private static final int LENGTH_DIGITS = 10;

    private final ReceiptFolder folder;
    private final String cmsCorpNo;
    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "dlb-dc-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private DlbDcFrontEnd(ReceiptFolder folder, String cmsCorpNo, ServerSocket serverSocket) {
        this.folder = folder;
        this.cmsCorpNo = cmsCorpNo;
        this.serverSocket = serverSocket;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; cmsCorpNo null = any. */
    public static DlbDcFrontEnd start(int port, Path folder, String cmsCorpNo) {
        try {
            DlbDcFrontEnd frontEnd = new DlbDcFrontEnd(new ReceiptFolder(folder), cmsCorpNo,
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
     * {@code DlbDcFrontEnd <port> <folder> [sftpPort] [filePort] [cmsCorpNo]}: runs the stand-in, the folder's SFTP
     * server (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: DlbDcFrontEnd <port> <folder> [sftpPort] [filePort] [cmsCorpNo]");
            System.exit(2);
        }
        Path folder = Paths.get(args[1]);
        DlbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, args.length > 4 ? args[4] : null);
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", args.length > 2 ? Integer.parseInt(args[2]) : 0);
        FrontFileService files = FrontFileService.start(folder, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("DLB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort()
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
            int length = Integer.parseInt(new String(in.readNBytes(LENGTH_DIGITS), StandardCharsets.US_ASCII).trim());
            byte[] request = in.readNBytes(length);
            byte[] body = toBytes(answer(request));
            OutputStream out = s.getOutputStream();
            out.write(String.format("%0" + LENGTH_DIGITS + "d00", body.length + 2).getBytes(StandardCharsets.US_ASCII));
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
            // the frame's "00" comes before the XML
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(new String(request, 2, request.length - 2, GBK).trim().getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
        } catch (Exception e) {
            return answer(null, FAILURE);
        }
        Element head = child(root, "head");
        Element body = child(root, "body");
        String trCode = text(head, "tr_code");
        try {
            if ("416B200110A".equals(trCode)) {
                return summary(head, body);
            }
            if ("416B3012".equals(trCode)) {
                return receipt(head, body);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return answer(head, FAILURE);
    }

    private Document summary(Element head, Element body) throws IOException {
        if (cmsCorpNo != null && !cmsCorpNo.equals(text(body, "cms_corp_no"))) {
            return answer(head, FAILURE);
        }
        String accNo = text(body, "acno");
        String start = text(body, "start_date");
        String end = text(body, "end_date");
        StringBuilder lines = new StringBuilder("账号|交易日期|交易时间|借贷标志|金额|对方账号|主机流水号\r\n");
        LocalDate to = LocalDate.parse(end, ReceiptFolder.DAY);
        for (LocalDate day = LocalDate.parse(start, ReceiptFolder.DAY); !day.isAfter(to); day = day.plusDays(1)) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = receipt(file);
                lines.append(String.join("|", accNo, ReceiptFolder.DAY.format(day), "000000", receipt[2], receipt[1],
                        receipt[3], receipt[0])).append("\r\n");
            }
        }
        String name = "416B200110A_" + accNo + "_" + start + "_" + end + ".txt";
        Files.write(folder.getRoot().resolve(name), lines.toString().getBytes(GBK));
        Document answer = answer(head, SUCCESS);
        add(child(answer.getDocumentElement(), "body"), "file_name", name);
        return answer;
    }

    private Document receipt(Element head, Element body) throws IOException {
        String accNo = text(body, "acno");
        String date = text(body, "tr_acdt");
        String serialNo = text(body, "host_serial_no");
        Path found = null;
        String[] receipt = {serialNo, "", "", ""};
        try {
            for (Path file : folder.files(accNo, LocalDate.parse(date, ReceiptFolder.DAY))) {
                if (receipt(file)[0].equals(serialNo)) {
                    found = file;
                    receipt = receipt(file);
                }
            }
        } catch (RuntimeException e) {
            found = null;
        }
        Document answer = answer(head, found == null ? FAILURE : SUCCESS);
        Element answerBody = child(answer.getDocumentElement(), "body");
        boolean credit = "C".equals(receipt[2]);
        add(answerBody, "pay_acno", credit ? receipt[3] : accNo);
        add(answerBody, "tr_acdt", date);
        add(answerBody, "host_serial_no", serialNo);
        add(answerBody, "rcv_acno", credit ? accNo : receipt[3]);
        add(answerBody, "amt", receipt[1]);
        add(answerBody, "crdr_flag", receipt[2]);
        add(answerBody, "ReportFileFlag", found == null ? "0" : "1");
        add(answerBody, "ErrInfo", found == null ? "流水[" + serialNo + "]不存在" : "");
        String name = "";
        if (found != null) {
            name = "416B3012_" + accNo + "_" + date + "_" + serialNo + ".pdf";
            Files.copy(found, folder.getRoot().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        add(answerBody, "ReportFileName", name);
        return answer;
    }

    /** host_serial_no, amt, D|C, the other account ("" when absent) from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D",
                parts.length > 3 ? parts[3] : ""};
    }

    private static Document answer(Element requestHead, String succFlag) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Element root = document.createElement("ap");
        document.appendChild(root);
        Element head = add(root, "head", null);
        add(head, "tr_code", text(requestHead, "tr_code"));
        add(head, "req_no", text(requestHead, "req_no"));
        add(head, "succ_flag", succFlag);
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
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "GBK");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
