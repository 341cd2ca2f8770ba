/**
 * Stand-in for the PSBC_SRDC bank's direct-link 2.0 front end (022_srdc): answers the transaction detail query 1026 and
 * the receipt file request 5006 from a folder of receipt files, over TCP and over HTTP.
 */
package stubs.banks.psbc.srdc;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.MessageFrames;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.StandInTcpServer;
import stubs.banks.common.Xml;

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
    private StandInTcpServer tcpServer;
    private StandInHttpServer httpServer;

    private PsbcSrdcFrontEnd(ReceiptFolder folder, String groupNum) {
        this.folder = folder;
        this.groupNum = groupNum;
    }

    /**
     * Starts the front end on 127.0.0.1, TCP at tcpPort and HTTP at httpPort (0 = any free port), over the folder;
     * groupNum is the group customer number it accepts (null = any).
     */
    public static PsbcSrdcFrontEnd start(int tcpPort, int httpPort, Path folder, String groupNum) {
        PsbcSrdcFrontEnd frontEnd = new PsbcSrdcFrontEnd(new ReceiptFolder(folder), groupNum);
        frontEnd.tcpServer = StandInTcpServer.start(tcpPort, "psbc-srdc-stand-in", frontEnd::serveTcp);
        frontEnd.httpServer = StandInHttpServer.start(httpPort, Map.of("/", frontEnd::handleHttp));
        return frontEnd;
    }

    public int getPort() {
        return tcpServer.getPort();
    }

    public int getHttpPort() {
        return httpServer.getPort();
    }

    @Override
    public void close() {
        httpServer.close();
        tcpServer.close();
    }

    /**
     * {@code PsbcSrdcFrontEnd <tcpPort> <httpPort> <folder> [sftpPort] [filePort] [groupNum]}: runs the stand-in, the
     * folder's SFTP server (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 3, "PsbcSrdcFrontEnd <tcpPort> <httpPort> <folder> [sftpPort] [filePort] [groupNum]");
        Path folder = Paths.get(args[2]);
        PsbcSrdcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), folder, StandInMain.arg(args, 5));
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", StandInMain.port(args, 3));
        FrontFileService files = FrontFileService.start(folder, StandInMain.port(args, 4));
        StandInMain.serve("PSBC_SRDC stand-in on 127.0.0.1: tcp " + frontEnd.getPort() + ", http " + frontEnd.getHttpPort()
                + ", SFTP on " + sftp.getPort() + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath()
                + " (pushed files in " + OUTBOX + "/)");
    }

    private void serveTcp(InputStream in, OutputStream out) throws IOException {
        byte[] answer = toBytes(answer(MessageFrames.readLengthPrefixed(in, 10, 5)));
        out.write(String.format("%05d00000", answer.length).getBytes(GBK));
        out.write(answer);
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        StandInHttpServer.answer(exchange, 200, "application/xml;charset=GBK", toBytes(answer(StandInHttpServer.body(exchange))));
    }

    private Document answer(byte[] xml) {
        try {
            Element request = Xml.parse(xml);
            Element head = Xml.child(request, "Head");
            Element param = Xml.child(request, "Param");
            if (head == null || param == null) {
                return answer(ERR_REQUEST, "报文缺少Head或Param");
            }
            if (groupNum != null && !groupNum.equals(Xml.text(head, "merch_id"))) {
                return answer(ERR_GROUP, "集团客户号[" + Xml.text(head, "merch_id") + "]不存在");
            }
            String opName = Xml.text(head, "OpName");
            if ("1026".equals(opName)) {
                return details(param);
            }
            if ("5006".equals(opName)) {
                return receiptFile(param);
            }
            return answer(ERR_REQUEST, "不支持的交易[" + opName + "]");
        } catch (Exception e) {
            return answer(ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
    }

    private Document details(Element param) throws IOException {
        String accNo = Xml.text(param, "Query_Account");
        if (!folder.hasAccount(accNo)) {
            return answer(ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        List<String[]> records = new ArrayList<>();
        for (LocalDate day : ReceiptFolder.days(Xml.text(param, "Begin_Date"), Xml.text(param, "End_Date"))) {
            for (Path file : folder.files(accNo, day)) {
                String[] r = receipt(file);
                LocalDateTime time = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault());
                records.add(new String[]{r[3], r[2], r[0], ReceiptFolder.DAY.format(day),
                        time.format(DateTimeFormatter.ofPattern("HHmmss")), r[1]});
            }
        }
        int page = Xml.text(param, "PageNo").isEmpty() ? 0 : Integer.parseInt(Xml.text(param, "PageNo"));
        int size = Xml.text(param, "PageNum").isEmpty() ? 30 : Integer.parseInt(Xml.text(param, "PageNum"));
        int first = page * size;
        if (first >= records.size()) {
            return answer(NO_DATA, "没有更多数据");
        }
        Document answer = success();
        Element answerParam = Xml.child(answer.getDocumentElement(), "Param");
        Xml.add(answerParam, "NextPage", first + size < records.size() ? String.valueOf(page + 1) : "-1");
        for (String[] record : records.subList(first, Math.min(first + size, records.size()))) {
            Element set = Xml.add(answerParam, "RecordSet", null);
            Xml.add(set, "Query_Account", accNo);
            Xml.add(set, "Name", record[0]);
            Xml.add(set, "Account", record[1]);
            Xml.add(set, "Bank", "中国邮政储蓄银行");
            Xml.add(set, "Bank_Serial", record[2]);
            Xml.add(set, "Trans_Date", record[3]);
            Xml.add(set, "Trans_Time", record[4]);
            Xml.add(set, "Reserved2", record[2]);
            Xml.add(set, "Amount", record[5]);
        }
        return answer;
    }

    private Document receiptFile(Element param) {
        String accNo = Xml.text(param, "Account");
        if (!folder.hasAccount(accNo)) {
            return answer(ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        String receiptNo = Xml.text(param, "Unique_serial");
        Path file = folder.find(accNo, LocalDate.parse(Xml.text(param, "Tx_Date"), ReceiptFolder.DAY), receiptNo);
        if (file == null) {
            return answer(ERR_RECEIPT, "交易日期[" + Xml.text(param, "Tx_Date") + "]回单号[" + receiptNo + "]的回单不存在");
        }
        folder.drop(OUTBOX, file.getFileName().toString(), file);
        Document answer = success();
        Xml.add(Xml.child(answer.getDocumentElement(), "Param"), "File_name", file.getFileName().toString());
        return answer;
    }

    /** receiptNo, amount, oppAccNo, oppName from the file's name. */
    private static String[] receipt(Path file) {
        return ReceiptFolder.fields(file, "0.00", "0", "-");
    }

    private static Document success() {
        Document answer = answer(SUCCESS, "交易成功");
        Xml.add(answer.getDocumentElement(), "Param", null);
        return answer;
    }

    private static Document answer(String code, String message) {
        Document document = Xml.document("root");
        document.setXmlStandalone(true);
        Element head = Xml.add(document.getDocumentElement(), "Head", null);
        Xml.add(head, "OpRetCode", code);
        Xml.add(head, "OpRetMsg", message);
        return document;
    }

    private static byte[] toBytes(Document document) {
        return Xml.toBytes(document, "GBK", true);
    }
}
