/**
 * Stand-in for the GZC_DC bank's direct-link front end (016_dc): answers the history detail request 10000001 and the
 * receipt file request 10000007 from a folder of receipt files.
 */
package stubs.banks.gzc;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;
import stubs.banks.common.XmlPost;

/**
 * {@code POST} on any path, XML in UTF-8, root {@code Message{Head{E2BTrsCode, EntUserId, ...}, Body}}. Answers
 * {@code Message{Head{E2BRejCode, E2BRejMsg, E2BjnlNo}, Body}}, E2BRejCode 00000000 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<AC_NO>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <REFNBR>_<Amount>_<D|C>[_<counterparty account>].pdf}, e.g. {@code 8800123_100.00_D_6222001.pdf}.
 * <ul>
 * <li>10000001 (AC_NO, BeginDate..EndDate, PageIndex, PageSize): {@code Body{Size, List{Map{REFNBR, DEBIT_LND_FLG,
 * Amount, TX_CNTPTY_ACCT_NUM}}}} for the page of the account's receipt files in the date range;</li>
 * <li>10000007 (ReceiptList/Map{TransDate, TransSeq, DcFlag, TransAcNo}): {@code Body{Pdate}} = the base64 of the
 * receipt file whose REFNBR is TransSeq.</li>
 * </ul>
 * An account the folder does not hold or a receipt it does not hold is answered with an error code and message.
 */
public class GzcDcFrontEnd implements AutoCloseable {

    public static final String SUCCESS = "00000000";
    public static final String ERR_ACCOUNT = "E2B00002";
    public static final String ERR_RECEIPT = "E2B00003";
    public static final String ERR_REQUEST = "E2B00009";

    private final ReceiptFolder folder;
    private StandInHttpServer server;

    private GzcDcFrontEnd(ReceiptFolder folder) {
        this.folder = folder;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder. */
    public static GzcDcFrontEnd start(int port, Path folder) {
        GzcDcFrontEnd frontEnd = new GzcDcFrontEnd(new ReceiptFolder(folder));
        frontEnd.server = StandInHttpServer.start(port, Map.of("/", XmlPost.of("application/xml;charset=UTF-8", frontEnd::answer,
                e -> message(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "").getBytes(StandardCharsets.UTF_8))));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code GzcDcFrontEnd <port> <folder>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "GzcDcFrontEnd <port> <folder>");
        GzcDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        StandInMain.serve("GZC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    private byte[] answer(Element request, HttpExchange exchange) {
        String trsCode = Xml.text(Xml.child(request, "Head"), "E2BTrsCode");
        Element body = Xml.child(request, "Body");
        String answer;
        if ("10000001".equals(trsCode)) {
            answer = details(body);
        } else if ("10000007".equals(trsCode)) {
            answer = file(Xml.child(Xml.child(body, "ReceiptList"), "Map"));
        } else {
            answer = message(ERR_REQUEST, "不支持的交易码[" + trsCode + "]", "");
        }
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    private String details(Element body) {
        String accNo = Xml.text(body, "AC_NO");
        if (!folder.hasAccount(accNo)) {
            return message(ERR_ACCOUNT, "账号[" + accNo + "]不存在", "");
        }
        List<LocalDate> days = ReceiptFolder.days(Xml.text(body, "BeginDate"), Xml.text(body, "EndDate"));
        int pageIndex = Math.max(Integer.parseInt(Xml.text(body, "PageIndex")), 1);
        int pageSize = Integer.parseInt(Xml.text(body, "PageSize"));
        List<String[]> rows = new ArrayList<>();
        for (LocalDate day : days) {
            for (Path file : folder.files(accNo, day)) {
                rows.add(ReceiptFolder.fields(file, "0.00", "D", ""));
            }
        }
        StringBuilder list = new StringBuilder();
        int size = 0;
        for (int i = (pageIndex - 1) * pageSize; i < rows.size() && size < pageSize; i++, size++) {
            String[] row = rows.get(i);
            list.append("<Map><REFNBR>").append(Xml.esc(row[0])).append("</REFNBR><DEBIT_LND_FLG>").append(Xml.esc(row[2]))
                    .append("</DEBIT_LND_FLG><Amount>").append(Xml.esc(row[1])).append("</Amount><TX_CNTPTY_ACCT_NUM>")
                    .append(Xml.esc(row[3])).append("</TX_CNTPTY_ACCT_NUM></Map>");
        }
        return message(SUCCESS, "交易成功", "<Size>" + size + "</Size><List>" + list + "</List>");
    }

    private String file(Element map) {
        String accNo = Xml.text(map, "TransAcNo");
        String seq = Xml.text(map, "TransSeq");
        String day = Xml.text(map, "TransDate");
        if (!folder.hasAccount(accNo)) {
            return message(ERR_ACCOUNT, "账号[" + accNo + "]不存在", "");
        }
        Path file = folder.find(accNo, LocalDate.parse(day, ReceiptFolder.DAY), seq);
        if (file != null) {
            return message(SUCCESS, "交易成功", "<Pdate>" + ReceiptFolder.base64(file) + "</Pdate>");
        }
        return message(ERR_RECEIPT, "交易日期[" + day + "]流水号[" + seq + "]的回单不存在", "");
    }

    private static String message(String code, String msg, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message><Head><E2BRejCode>" + code + "</E2BRejCode><E2BRejMsg>"
                + Xml.esc(msg) + "</E2BRejMsg><E2BjnlNo>" + System.nanoTime() + "</E2BjnlNo></Head><Body>" + body + "</Body></Message>";
    }
}
