/**
 * Stand-in for the ZSB_DC bank's direct-link front end (029_receipt): answers the detail file query 200112 and the
 * receipt query 200120 from a folder of receipt files, pushing the files it names to where its SFTP server and the
 * front-end file service serve them.
 */
package stubs.banks.zsb;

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
import java.util.ArrayList;
import java.util.List;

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
 * Plain TCP on 127.0.0.1, GBK XML without declaration, {@code ap{head{tr_code, cms_corp_no, ..., file_flag}, body{...}}}.
 * Both ways a message starts with its length (the bytes that follow it) as 10 characters padded with spaces, then
 * "00", then the XML; the connection is closed after the answer. The answer's head carries succ_flag 0 and ret_code
 * 0000 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <serialNo>[_<amount>[_<D|C>]].pdf}, e.g. {@code 9001_100.00_D.pdf}.
 * <ul>
 * <li>200112 (acno, start_date..end_date yyyyMMdd, pageno from 1): ten receipts a page; writes the page's detail file
 * {@code <acno>_<start>_<end>_<pageno>.txt} into {@code <root>/outbox/}, GBK, a header line
 * {@code serial_no|amount|dc_flag|trans_date} and one line per receipt, and answers {@code body{totalfilename,
 * record_num, total_record_num, file_name}}; file_flag 0 when there is none.</li>
 * <li>200120 (accno, date, query_type, serial_no): copies the receipt file into {@code <root>/outbox/} as
 * {@code <serialNo>.pdf} and answers {@code body{file_name}}.</li>
 * </ul>
 * A corporate number other than the one the stand-in was started with, an account the folder does not hold, or a
 * receipt it does not hold is answered with succ_flag 1, a ret_code and ret_info.
 */
public class ZsbDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String OUTBOX = "outbox";
    public static final int PAGE_SIZE = 10;
    public static final String ERR_CORP = "E001";
    public static final String ERR_ACCOUNT = "E002";
    public static final String ERR_RECEIPT = "E003";
    public static final String ERR_REQUEST = "E009";
    private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"GBK\"?>";

    private final ReceiptFolder folder;
    private final String corpNo;
    private final ServerSocket serverSocket;

    private ZsbDcFrontEnd(ReceiptFolder folder, String corpNo, ServerSocket serverSocket) {
        this.folder = folder;
        this.corpNo = corpNo;
        this.serverSocket = serverSocket;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; corpNo is the one it accepts (null = any). */
    public static ZsbDcFrontEnd start(int port, Path folder, String corpNo) {
        try {
            ZsbDcFrontEnd frontEnd = new ZsbDcFrontEnd(new ReceiptFolder(folder), corpNo,
                    new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
            Thread thread = new Thread(frontEnd::acceptLoop, "zsb-dc-stand-in");
            thread.setDaemon(true);
            thread.start();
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
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * {@code ZsbDcFrontEnd <port> <folder> [sftpPort] [filePort] [corpNo]}: runs the stand-in, the folder's SFTP server
     * (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: ZsbDcFrontEnd <port> <folder> [sftpPort] [filePort] [corpNo]");
            System.exit(2);
        }
        Path folder = Paths.get(args[1]);
        ZsbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, args.length > 4 ? args[4] : null);
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", args.length > 2 ? Integer.parseInt(args[2]) : 0);
        FrontFileService files = FrontFileService.start(folder, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("ZSB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort()
                + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath() + " (pushed files in " + OUTBOX + "/)");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "zsb-dc-stand-in-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            DataInputStream data = new DataInputStream(in);
            byte[] length = new byte[10];
            data.readFully(length);
            byte[] message = new byte[Integer.parseInt(new String(length, GBK).trim())];
            data.readFully(message);
            byte[] xml = toBytes(answer(new String(message, 2, message.length - 2, GBK)));
            out.write(String.format("%-10d00", xml.length + 2).getBytes(GBK));
            out.write(xml);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no length
        }
    }

    private Document answer(String xml) {
        String trCode = "";
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream((DECLARATION + xml.trim()).getBytes(GBK))).getDocumentElement();
            Element head = child(request, "head");
            Element body = child(request, "body");
            trCode = text(head, "tr_code");
            if (corpNo != null && !corpNo.equals(text(head, "cms_corp_no"))) {
                return error(trCode, ERR_CORP, "企业客户号[" + text(head, "cms_corp_no") + "]不存在");
            }
            if ("200112".equals(trCode)) {
                return details(trCode, body);
            }
            if ("200120".equals(trCode)) {
                return receipt(trCode, body);
            }
            return error(trCode, ERR_REQUEST, "不支持的交易码[" + trCode + "]");
        } catch (Exception e) {
            return error(trCode, ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
    }

    private Document details(String trCode, Element body) throws Exception {
        String accNo = text(body, "acno");
        if (!folder.hasAccount(accNo)) {
            return error(trCode, ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        String start = text(body, "start_date");
        String end = text(body, "end_date");
        List<String> lines = new ArrayList<>();
        for (LocalDate day = LocalDate.parse(start, ReceiptFolder.DAY); !day.isAfter(LocalDate.parse(end, ReceiptFolder.DAY)); day = day.plusDays(1)) {
            for (Path file : folder.files(accNo, day)) {
                String[] r = parse(file);
                lines.add(String.join("|", r[0], r[1], r[2], ReceiptFolder.DAY.format(day)));
            }
        }
        int page = text(body, "pageno").isEmpty() ? 1 : Integer.parseInt(text(body, "pageno"));
        int first = (page - 1) * PAGE_SIZE;
        String totalName = accNo + "_" + start + "_" + end + ".txt";
        if (first >= lines.size()) {
            Document answer = success(trCode, "0");
            Element answerBody = child(answer.getDocumentElement(), "body");
            add(answerBody, "totalfilename", totalName);
            add(answerBody, "record_num", "0");
            add(answerBody, "total_record_num", String.valueOf(lines.size()));
            add(answerBody, "file_name", "");
            return answer;
        }
        List<String> pageLines = lines.subList(first, Math.min(first + PAGE_SIZE, lines.size()));
        String fileName = accNo + "_" + start + "_" + end + "_" + page + ".txt";
        StringBuilder content = new StringBuilder("serial_no|amount|dc_flag|trans_date\r\n");
        for (String line : pageLines) {
            content.append(line).append("\r\n");
        }
        Files.write(outbox().resolve(fileName), content.toString().getBytes(GBK));
        Document answer = success(trCode, "1");
        Element answerBody = child(answer.getDocumentElement(), "body");
        add(answerBody, "totalfilename", totalName);
        add(answerBody, "record_num", String.valueOf(pageLines.size()));
        add(answerBody, "total_record_num", String.valueOf(lines.size()));
        add(answerBody, "file_name", fileName);
        return answer;
    }

    private Document receipt(String trCode, Element body) throws Exception {
        String accNo = text(body, "accno");
        if (!folder.hasAccount(accNo)) {
            return error(trCode, ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        String date = text(body, "date");
        String serialNo = text(body, "serial_no");
        for (Path file : folder.files(accNo, LocalDate.parse(date, ReceiptFolder.DAY))) {
            if (parse(file)[0].equals(serialNo)) {
                String name = serialNo + ".pdf";
                Files.copy(file, outbox().resolve(name), StandardCopyOption.REPLACE_EXISTING);
                Document answer = success(trCode, "0");
                add(child(answer.getDocumentElement(), "body"), "file_name", name);
                return answer;
            }
        }
        return error(trCode, ERR_RECEIPT, "交易日期[" + date + "]流水号[" + serialNo + "]的回单不存在");
    }

    private Path outbox() throws IOException {
        return Files.createDirectories(folder.getRoot().resolve(OUTBOX));
    }

    /** serialNo, amount, D|C from the file's name. */
    private static String[] parse(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D"};
    }

    private static Document success(String trCode, String fileFlag) throws Exception {
        Document answer = answer(trCode, "0", "0000", "交易成功", fileFlag);
        add(answer.getDocumentElement(), "body", null);
        return answer;
    }

    private static Document error(String trCode, String code, String message) {
        try {
            return answer(trCode, "1", code, message, "0");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document answer(String trCode, String succFlag, String retCode, String retInfo, String fileFlag) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.setXmlStandalone(true);
        Element root = document.createElement("ap");
        document.appendChild(root);
        Element head = add(root, "head", null);
        add(head, "tr_code", trCode);
        add(head, "succ_flag", succFlag);
        add(head, "ret_code", retCode);
        add(head, "ret_info", retInfo);
        add(head, "ext_info", "");
        add(head, "file_flag", fileFlag);
        return document;
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        throw new IllegalArgumentException("缺少节点<" + name + ">");
    }

    private static String text(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return node.getTextContent().trim();
            }
        }
        return "";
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
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
