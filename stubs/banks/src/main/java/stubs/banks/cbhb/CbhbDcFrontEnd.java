/**
 * Stand-in for the CBHB_DC bank's front end (006_dc): a TCP server answering the receipt requests EDSQ01 (print tasks of
 * an account as payer or payee), EDSQ02 (the receipt file of a print task) and the binary file command FILED3 (drop
 * that file where SFTP and the front-end file service serve it) from a folder of receipt files.
 */
package stubs.banks.cbhb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.MessageFrames;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInMain;
import stubs.banks.common.StandInTcpServer;
import stubs.banks.common.Xml;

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
    private StandInTcpServer server;

    private CbhbDcFrontEnd(ReceiptFolder folder, String cifNo) {
        this.folder = folder;
        this.cifNo = cifNo;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; cifNo null = any. */
    public static CbhbDcFrontEnd start(int port, Path folder, String cifNo) {
        CbhbDcFrontEnd frontEnd = new CbhbDcFrontEnd(new ReceiptFolder(folder), cifNo);
        frontEnd.server = StandInTcpServer.start(port, "cbhb-dc-stand-in", frontEnd::serve);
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
     * {@code CbhbDcFrontEnd <port> <folder> [sftpPort] [filePort] [cifNo]}: runs the stand-in, the folder's SFTP server
     * (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "CbhbDcFrontEnd <port> <folder> [sftpPort] [filePort] [cifNo]");
        Path folder = Paths.get(args[1]);
        CbhbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, StandInMain.arg(args, 4));
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", StandInMain.port(args, 2));
        FrontFileService files = FrontFileService.start(folder, StandInMain.port(args, 3));
        StandInMain.serve("CBHB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort()
                + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath());
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        byte[] start = in.readNBytes(FILE_COMMAND.length());
        if (FILE_COMMAND.equals(new String(start, StandardCharsets.US_ASCII))) {
            int length = Integer.parseInt(new String(in.readNBytes(4), StandardCharsets.US_ASCII));
            out.write((FILE_COMMAND + drop(new String(in.readNBytes(length), GBK))).getBytes(StandardCharsets.US_ASCII));
        } else {
            // the request's bytes up to and including its closing root tag
            out.write(answer(MessageFrames.readThrough(in, start, "</CBHB>".getBytes(StandardCharsets.US_ASCII))));
        }
    }

    private byte[] answer(byte[] request) {
        Element root;
        try {
            root = Xml.parse(request);
        } catch (Exception e) {
            return toBytes(answer(null, ERR_REQUEST, "报文格式错误：" + e.getMessage()));
        }
        Element head = Xml.child(root, "head");
        Element body = Xml.child(root, "body");
        String transCode = Xml.text(head, "TransCode");
        if (cifNo != null && !cifNo.equals(Xml.text(head, "CifNo"))) {
            return toBytes(answer(head, ERR_CUSTOMER, "客户号[" + Xml.text(head, "CifNo") + "]不存在"));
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
        String payer = Xml.text(body, "PayErAccNo");
        String accNo = payer.isEmpty() ? Xml.text(body, "PayEeAccNo") : payer;
        String side = payer.isEmpty() ? "C" : "D";
        Document answer = answer(head, SUCCESS, "交易成功");
        Element list = Xml.add(Xml.child(answer.getDocumentElement(), "body"), "PrintTaskList", null);
        for (LocalDate day : ReceiptFolder.days(Xml.text(body, "BeginDate"), Xml.text(body, "EndDate"))) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = ReceiptFolder.fields(file, "0.00", "D");
                if (side.equals(receipt[2])) {
                    Element record = Xml.add(list, "Record", null);
                    Xml.add(record, "PrintTaskId", accNo + "-" + ReceiptFolder.DAY.format(day) + "-" + receipt[0]);
                    Xml.add(record, "Amount", receipt[1]);
                    Xml.add(record, "Vouch_Type", VOUCH_TYPE);
                }
            }
        }
        return answer;
    }

    private Document printTask(Element head, Element body) {
        String[] task = Xml.text(body, "PRINTTASKID").split("-");
        Path file = task.length == 3 ? find(task[0], task[1], task[2]) : null;
        if (file == null) {
            return answer(head, ERR_TASK, "打印任务[" + Xml.text(body, "PRINTTASKID") + "]不存在");
        }
        Document answer = answer(head, SUCCESS, "交易成功");
        Element answerBody = Xml.child(answer.getDocumentElement(), "body");
        Xml.add(answerBody, "HLOGN", task[2]);
        Xml.add(answerBody, "PDFUrl", task[0] + "_" + task[1] + "_" + task[2] + ".pdf");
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
            folder.drop("", pdfUrl, file);
            return SUCCESS;
        } catch (UncheckedIOException e) {
            return "999999";
        }
    }

    /** The receipt file of the account and date whose HLOGN it is, or null. */
    private Path find(String accNo, String date, String hlogn) {
        try {
            return folder.find(accNo, LocalDate.parse(date, ReceiptFolder.DAY), hlogn);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Document answer(Element requestHead, String code, String info) {
        Document document = Xml.document("CBHB");
        Element head = Xml.add(document.getDocumentElement(), "head", null);
        Xml.add(head, "Locale", "zh_CN");
        Xml.add(head, "RequestTime", Xml.text(requestHead, "RequestTime"));
        Xml.add(head, "RespondTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        Xml.add(head, "UserId", Xml.text(requestHead, "UserId"));
        Xml.add(head, "CifNo", Xml.text(requestHead, "CifNo"));
        Xml.add(head, "TransCode", Xml.text(requestHead, "TransCode"));
        Xml.add(head, "ClientSeqno", Xml.text(requestHead, "ClientSeqno"));
        Xml.add(head, "RespondCode", code);
        Xml.add(head, "RespondInfo", info);
        Xml.add(document.getDocumentElement(), "body", null);
        return document;
    }

    private static byte[] toBytes(Document document) {
        return Xml.toBytes(document, "GBK", true);
    }
}
