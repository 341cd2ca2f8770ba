/**
 * Stand-in for the GHB_DC bank's enterprise gateway (015_dc): answers the receipt list request ZTSA63Q03 and the receipt
 * file request ZTSA63Q24 from a folder of receipt files.
 */
package stubs.banks.ghb;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;
import stubs.banks.common.XmlPost;

/**
 * One HTTP endpoint, {@code POST /ghbankgayway4ent/rest/gayway}, XML in UTF-8 with declaration, root {@code ROOT}; the
 * transaction is named by {@code TRNCD}. Answers: {@code ROOT{RSPCD, RSPMSG, ...}}, RSPCD 000000 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<ACCTNO>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <HOSTSEQNO>_<TRNAMT>_<DRCRFLAG>[_<OPPOACCTNO>].pdf}, e.g. {@code 8800123_100.00_D_6222001.pdf}.
 * <ul>
 * <li>ZTSA63Q03 (ACCTNO, BGNDT..ENDDT, BGNROWNO, RQROWNUM): one {@code ROW{DRCRFLAG, TRNAMT, OPPOACCTNO, TRNDT,
 * HOSTSEQNO}} per receipt file of the account in the date range.</li>
 * <li>ZTSA63Q24 (ACCTNO, TRNDT, TRNSEQNO): {@code CONTENT} = the base64 of the receipt file whose HOSTSEQNO is
 * TRNSEQNO.</li>
 * </ul>
 * A customer number other than the one the stand-in was started with, an account the folder does not hold, or a
 * receipt it does not hold is answered with an error code and message.
 */
public class GhbDcFrontEnd implements AutoCloseable {

    public static final String URI = "/ghbankgayway4ent/rest/gayway";
    public static final String SUCCESS = "000000";
    public static final String ERR_CUSTOMER = "EB0001";
    public static final String ERR_ACCOUNT = "EB0002";
    public static final String ERR_RECEIPT = "EB0003";
    public static final String ERR_REQUEST = "EB0009";

    private final ReceiptFolder folder;
    private final String custNo;
    private StandInHttpServer server;

    private GhbDcFrontEnd(ReceiptFolder folder, String custNo) {
        this.folder = folder;
        this.custNo = custNo;
    }

    /**
     * Starts the gateway on 127.0.0.1 at the port (0 = any free port) over the folder; custNo is the customer number it
     * accepts (null = any).
     */
    public static GhbDcFrontEnd start(int port, Path folder, String custNo) {
        GhbDcFrontEnd frontEnd = new GhbDcFrontEnd(new ReceiptFolder(folder), custNo);
        frontEnd.server = StandInHttpServer.start(port, Map.of(URI, XmlPost.of("text/xml;charset=UTF-8",
                (request, exchange) -> toBytes(frontEnd.answer(request)),
                e -> toBytes(answer(ERR_REQUEST, "报文格式错误：" + e.getMessage())))));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code GhbDcFrontEnd <port> <folder> [custNo]}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "GhbDcFrontEnd <port> <folder> [custNo]");
        GhbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]), StandInMain.arg(args, 2));
        StandInMain.serve("GHB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + URI + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    private Document answer(Element request) {
        String trncd = Xml.text(request, "TRNCD");
        if (custNo != null && !custNo.equals(Xml.text(request, "CUSTNO"))) {
            return answer(ERR_CUSTOMER, "客户号[" + Xml.text(request, "CUSTNO") + "]不存在");
        }
        String accNo = Xml.text(request, "ACCTNO");
        if (!folder.hasAccount(accNo)) {
            return answer(ERR_ACCOUNT, "账号[" + accNo + "]未开通电子回单服务");
        }
        if ("ZTSA63Q03".equals(trncd)) {
            return list(request, accNo);
        }
        if ("ZTSA63Q24".equals(trncd)) {
            return file(request, accNo);
        }
        return answer(ERR_REQUEST, "不支持的交易码[" + trncd + "]");
    }

    private Document list(Element request, String accNo) {
        List<LocalDate> days = ReceiptFolder.days(Xml.text(request, "BGNDT"), Xml.text(request, "ENDDT"));
        long firstRow = Xml.number(Xml.text(request, "BGNROWNO"), 1);
        long rowCount = Xml.number(Xml.text(request, "RQROWNUM"), Long.MAX_VALUE);
        List<String[]> rows = new ArrayList<>();
        for (LocalDate day : days) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = ReceiptFolder.fields(file, "0.00", "D", null);
                rows.add(new String[]{receipt[2], receipt[1], receipt[3], ReceiptFolder.DAY.format(day), receipt[0]});
            }
        }
        Document answer = success();
        Element root = answer.getDocumentElement();
        for (long i = Math.max(firstRow, 1) - 1; i < rows.size() && i - (firstRow - 1) < rowCount; i++) {
            String[] row = rows.get((int) i);
            Element element = Xml.add(root, "ROW", null);
            Xml.add(element, "DRCRFLAG", row[0]);
            Xml.add(element, "TRNAMT", row[1]);
            if (row[2] != null) {
                Xml.add(element, "OPPOACCTNO", row[2]);
            }
            Xml.add(element, "TRNDT", row[3]);
            Xml.add(element, "HOSTSEQNO", row[4]);
        }
        return answer;
    }

    private Document file(Element request, String accNo) {
        String day = Xml.text(request, "TRNDT");
        String seqNo = Xml.text(request, "TRNSEQNO");
        Path file = folder.find(accNo, LocalDate.parse(day, ReceiptFolder.DAY), seqNo);
        if (file != null) {
            Document answer = success();
            Xml.add(answer.getDocumentElement(), "CONTENT", ReceiptFolder.base64(file));
            return answer;
        }
        return answer(ERR_RECEIPT, "交易日期[" + day + "]流水号[" + seqNo + "]的回单不存在");
    }

    private static Document success() {
        return answer(SUCCESS, "交易成功");
    }

    private static Document answer(String code, String message) {
        Document document = Xml.document("ROOT");
        document.setXmlStandalone(true);
        Xml.add(document.getDocumentElement(), "RSPCD", code);
        Xml.add(document.getDocumentElement(), "RSPMSG", message);
        return document;
    }

    private static byte[] toBytes(Document document) {
        return Xml.toBytes(document, StandardCharsets.UTF_8.name(), true);
    }
}
