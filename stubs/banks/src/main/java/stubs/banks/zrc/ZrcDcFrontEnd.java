/**
 * Stand-in for the ZRC_DC bank's enterprise gateway (028_dc): answers the receipt file request BSElecReceiptListCreate
 * from a folder of receipt files by packing the day's receipts of the account into a zip.
 */
package stubs.banks.zrc;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;
import stubs.banks.common.XmlPost;
import stubs.banks.common.Zip;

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
        frontEnd.server = StandInHttpServer.start(port, Map.of(URI, XmlPost.of("text/xml;charset=UTF-8",
                (request, exchange) -> toBytes(frontEnd.answer(request, exchange)),
                e -> toBytes(error("报文格式错误：" + e.getMessage())))));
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
        StandInMain.usage(args, 2, "ZrcDcFrontEnd <port> <folder> [sftpPort] [filePort] [userId password]");
        Path folder = Paths.get(args[1]);
        ZrcDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, args.length > 5 ? args[4] : null,
                args.length > 5 ? args[5] : null);
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", StandInMain.port(args, 2));
        FrontFileService files = FrontFileService.start(folder, StandInMain.port(args, 3));
        StandInMain.serve("ZRC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + URI + ", SFTP on " + sftp.getPort()
                + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath());
    }

    private Document answer(Element request, HttpExchange exchange) {
        String userPassword = StandInHttpServer.query(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8)
                .get("userPassword");
        Element param = Xml.required(Xml.required(request, "opReq"), "ReqParam");
        if ((userId != null && !userId.equals(Xml.text(param, "userID"))) || (password != null && !password.equals(userPassword))) {
            return error("用户[" + Xml.text(param, "userID") + "]或密码错误");
        }
        String accNo = Xml.text(param, "Account_num");
        if (!folder.hasAccount(accNo)) {
            return error("账号[" + accNo + "]不存在");
        }
        String queryDate = Xml.text(param, "QueryDate");
        LocalDate day = LocalDate.parse(queryDate, ReceiptFolder.DAY);
        List<Path> files = folder.files(accNo, day);
        if (files.isEmpty()) {
            return error("账号[" + accNo + "]在[" + queryDate + "]没有电子回单");
        }
        String dir = Xml.text(param, "FilePath").replaceAll("^/+", "");
        String prefix = accNo + "_" + ReceiptFolder.DAY.format(day);
        String zipName = prefix + ".zip";
        folder.drop(dir.isEmpty() ? OUTBOX : dir, zipName, Zip.of(files, file -> prefix + "_" + file.getFileName()));
        Document answer = result("0", "");
        Element opResult = Xml.child(Xml.child(answer.getDocumentElement(), "opRep"), "opResult");
        Xml.add(opResult, "Account_num", accNo);
        Xml.add(opResult, "QueryDate", queryDate);
        Xml.add(opResult, "FilePath", zipName);
        return answer;
    }

    private static Document error(String message) {
        return result("1", message);
    }

    private static Document result(String retCode, String errMsg) {
        Document document = Xml.document("ROOT");
        document.setXmlStandalone(true);
        Element opResult = Xml.add(Xml.add(document.getDocumentElement(), "opRep", null), "opResult", null);
        Xml.add(opResult, "retCode", retCode);
        Xml.add(opResult, "errMsg", errMsg);
        return document;
    }

    private static byte[] toBytes(Document document) {
        return Xml.toBytes(document, StandardCharsets.UTF_8.name(), true);
    }
}
