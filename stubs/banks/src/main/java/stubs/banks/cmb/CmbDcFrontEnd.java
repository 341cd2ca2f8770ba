/**
 * Stand-in for the CMB_DC bank's front-end machine (011_dc, "enterprise bank direct-link system"): takes the receipt
 * image request SDKCSFDFBRTIMG and pushes the receipt files of the account and dates from a folder of receipt files
 * into the folder that the SFTP server and the front-end file service serve.
 */
package stubs.banks.cmb;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.w3c.dom.Element;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;
import stubs.banks.common.XmlPost;

/**
 * HTTP POST on 127.0.0.1 at any path, GBK XML {@code CMBSDKPGK{INFO{FUNNAM SDKCSFDFBRTIMG, DATTYP 2, LGNNAM},
 * CSRRCFDFY0{EACNBR, BEGDAT, ENDDAT, RRCFLG, RRCCOD}}}; answer {@code CMBSDKPGK/INFO{FUNNAM, DATTYP, RETCOD, ERRMSG}}.
 * <p>
 * Receipts sit in {@code <folder>/<accNo>/<yyyyMMdd>/} named {@code [<RRCCOD>_]<receiptNo>.jpg|pdf}. On a request the
 * files of EACNBR from BEGDAT to ENDDAT (only those of type RRCCOD when it is given; RRCFLG is not used) are copied to
 * {@code <folder>/out/<accNo>_<date>_<name>}, the date as {@code yyyyMMdd} for images and {@code yyyy-MM-dd} for PDFs,
 * and RETCOD 0 is answered. RETCOD -1 (host failure) for an account the folder does not hold, -2 for a user other than
 * the one the stand-in was started with, -9 for any other request.
 */
public class CmbDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String OUT_DIR = "out";
    public static final String FUNNAM = "SDKCSFDFBRTIMG";

    private static final DateTimeFormatter ISO_DAY = DateTimeFormatter.ISO_LOCAL_DATE;

    private final ReceiptFolder folder;
    private final String lgnnam;
    private StandInHttpServer server;

    private CmbDcFrontEnd(ReceiptFolder folder, String lgnnam) {
        this.folder = folder;
        this.lgnnam = lgnnam;
    }

    /** Starts the front end on the port (0 = any free port) over the folder; lgnnam is the user it serves (null = any). */
    public static CmbDcFrontEnd start(int port, Path folder, String lgnnam) {
        CmbDcFrontEnd frontEnd = new CmbDcFrontEnd(new ReceiptFolder(folder), lgnnam);
        frontEnd.server = StandInHttpServer.start(port, Map.of("/", XmlPost.of("application/xml;charset=GBK", frontEnd::answer,
                e -> answer("-9", "报文格式错误：" + e.getMessage()))));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The folder the files are pushed to ({@code <folder>/out}). */
    public Path getOutDir() {
        return folder.getRoot().resolve(OUT_DIR);
    }

    @Override
    public void close() {
        server.close();
    }

    /**
     * {@code CmbDcFrontEnd <port> <folder> [sftpPort fileServicePort [LGNNAM]]}: runs the front end, and over
     * {@code <folder>} an SFTP server (user and password "cmb") and the front-end file service (ports 0 or absent = any
     * free port), until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "CmbDcFrontEnd <port> <folder> [sftpPort fileServicePort [LGNNAM]]");
        Path root = Paths.get(args[1]);
        CmbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), root, StandInMain.arg(args, 4));
        FolderSftpServer sftp = FolderSftpServer.start(root, "cmb", "cmb", args.length > 3 ? Integer.parseInt(args[2]) : 0);
        FrontFileService files = FrontFileService.start(root, StandInMain.port(args, 3));
        StandInMain.serve("CMB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on port " + sftp.getPort()
                + ", front-end file service on port " + files.getPort() + ", serving " + root.toAbsolutePath()
                + " (pushed files in /" + OUT_DIR + ")");
    }

    private byte[] answer(Element root, HttpExchange exchange) throws IOException {
        Element info = Xml.required(root, "INFO");
        Element query = Xml.required(root, "CSRRCFDFY0");
        String accNo = Xml.text(query, "EACNBR");
        if (!FUNNAM.equals(Xml.text(info, "FUNNAM")) || !"2".equals(Xml.text(info, "DATTYP"))) {
            return answer("-9", "不支持的功能[" + Xml.text(info, "FUNNAM") + "]");
        }
        if (lgnnam != null && !lgnnam.equals(Xml.text(info, "LGNNAM"))) {
            return answer("-2", "用户[" + Xml.text(info, "LGNNAM") + "]未登录");
        }
        if (!folder.hasAccount(accNo)) {
            return answer("-1", "账号[" + accNo + "]未开通电子回单业务");
        }
        push(accNo, LocalDate.parse(Xml.text(query, "BEGDAT"), ReceiptFolder.DAY), LocalDate.parse(Xml.text(query, "ENDDAT"),
                ReceiptFolder.DAY), Xml.text(query, "RRCCOD"));
        return answer("0", "");
    }

    private static byte[] answer(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"GBK\"?><CMBSDKPGK><INFO><FUNNAM>" + FUNNAM + "</FUNNAM><DATTYP>2</DATTYP>"
                + "<RETCOD>" + code + "</RETCOD><ERRMSG>" + Xml.esc(message) + "</ERRMSG></INFO></CMBSDKPGK>").getBytes(GBK);
    }

    private void push(String accNo, LocalDate from, LocalDate to, String type) throws IOException {
        Path out = Files.createDirectories(getOutDir());
        for (LocalDate day : ReceiptFolder.days(from, to)) {
            for (Path file : folder.files(accNo, day)) {
                String name = file.getFileName().toString();
                if (!type.isEmpty() && !name.startsWith(type + "_")) {
                    continue;
                }
                String date = name.toLowerCase().endsWith(".pdf") ? ISO_DAY.format(day) : ReceiptFolder.DAY.format(day);
                Path target = out.resolve(accNo + "_" + date + "_" + name);
                Path part = out.resolve("." + target.getFileName() + ".part");
                Files.copy(file, part, StandardCopyOption.REPLACE_EXISTING);
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
