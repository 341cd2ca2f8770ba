/**
 * Stand-in for the ZRC_DC bank's enterprise gateway (028_dc): answers the receipt file request BSElecReceiptListCreate
 * from a folder of receipt files by packing the day's receipts of the account into a zip.
 */
package stubs.banks.zrc;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;

/**
 * {@code POST /eweb/eweb-query.BSElecReceiptListCreate.do?userPassword=..&SIGDATA=1} on 127.0.0.1, UTF-8 XML
 * {@code ROOT{opReq{opName, ReqParam{userID, PackageID, Account_num, QueryDate yyyyMMdd, FilePath}}}}; the answer is
 * {@code ROOT{opRep{opResult{retCode, errMsg, Account_num, QueryDate, FilePath}}}}, retCode 0 for success, 1 for an
 * error.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); every file of the account and
 * date goes into a zip {@code <accNo>_<yyyyMMdd>.zip} as {@code <accNo>_<yyyyMMdd>_<file name>} (so a file named
 * {@code <receiptNo>[_...].pdf} keeps its receipt number in third place). The zip is written into the request's
 * FilePath folder under the receipt folder ({@code outbox} when empty), where the SFTP server and the front-end file
 * service serve it; the answer's FilePath is the zip's name.
 * <p>
 * A user or password other than the ones the stand-in was started with, an account the folder does not hold, or a day
 * without receipts is answered with retCode 1 and a message.
 */
public class ZrcDcFrontEnd implements AutoCloseable {

    public static final String URI = "/eweb/eweb-query.BSElecReceiptListCreate.do";
    public static final String OUTBOX = "outbox";

    private final ReceiptFolder folder;
    private final String userId;
    private final String password;
    private StandInHttpServer server;

    private ZrcDcFrontEnd(ReceiptFolder folder, String userId, String password) {
        this.folder = folder;
        this.userId = userId;
        this.password = password;
    }

    /**
     * Starts the gateway on 127.0.0.1 at the port (0 = any free port) over the folder; userId and password are the
     * ones it accepts (null = any).
     */
    public static ZrcDcFrontEnd start(int port, Path folder, String userId, String password) {
        ZrcDcFrontEnd frontEnd = new ZrcDcFrontEnd(new ReceiptFolder(folder), userId, password);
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

    /**
     * {@code ZrcDcFrontEnd <port> <folder> [sftpPort] [filePort] [userId password]}: runs the stand-in, the folder's
     * SFTP server (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: ZrcDcFrontEnd <port> <folder> [sftpPort] [filePort] [userId password]");
            System.exit(2);
        }
        Path folder = Paths.get(args[1]);
        ZrcDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, args.length > 5 ? args[4] : null,
                args.length > 5 ? args[5] : null);
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", args.length > 2 ? Integer.parseInt(args[2]) : 0);
        FrontFileService files = FrontFileService.start(folder, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("ZRC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + URI + ", SFTP on " + sftp.getPort()
                + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Document answer;
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(StandInHttpServer.body(exchange))).getDocumentElement();
            answer = answer(request, query(exchange).get("userPassword"));
        } catch (Exception e) {
            answer = error("报文格式错误：" + e.getMessage());
        }
        StandInHttpServer.answer(exchange, 200, "text/xml;charset=UTF-8", toBytes(answer));
    }

    private Document answer(Element request, String userPassword) throws Exception {
        Element param = child(child(request, "opReq"), "ReqParam");
        if ((userId != null && !userId.equals(text(param, "userID"))) || (password != null && !password.equals(userPassword))) {
            return error("用户[" + text(param, "userID") + "]或密码错误");
        }
        String accNo = text(param, "Account_num");
        if (!folder.hasAccount(accNo)) {
            return error("账号[" + accNo + "]不存在");
        }
        String queryDate = text(param, "QueryDate");
        LocalDate day = LocalDate.parse(queryDate, ReceiptFolder.DAY);
        List<Path> files = folder.files(accNo, day);
        if (files.isEmpty()) {
            return error("账号[" + accNo + "]在[" + queryDate + "]没有电子回单");
        }
        String dir = text(param, "FilePath").replaceAll("^/+", "");
        Path target = Files.createDirectories(folder.getRoot().resolve(dir.isEmpty() ? OUTBOX : dir));
        String prefix = accNo + "_" + ReceiptFolder.DAY.format(day);
        String zipName = prefix + ".zip";
        try (OutputStream out = Files.newOutputStream(target.resolve(zipName)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(prefix + "_" + file.getFileName()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        Document answer = result("0", "");
        Element opResult = child(child(answer.getDocumentElement(), "opRep"), "opResult");
        add(opResult, "Account_num", accNo);
        add(opResult, "QueryDate", queryDate);
        add(opResult, "FilePath", zipName);
        return answer;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static Document error(String message) {
        try {
            return result("1", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document result(String retCode, String errMsg) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.setXmlStandalone(true);
        Element root = document.createElement("ROOT");
        document.appendChild(root);
        Element opResult = add(add(root, "opRep", null), "opResult", null);
        add(opResult, "retCode", retCode);
        add(opResult, "errMsg", errMsg);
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
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
