/**
 * Stand-in for the ZYB_DC bank's direct-link front end (031_receipt): answers the history detail query B2EActTrsQry and
 * the receipt print B2EEleReceiptPrintDetailPrint from a folder of receipt files.
 */
package stubs.banks.zyb;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.Charset;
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
 * {@code POST /b2e/<TrsCode>.do?userPassword=<password>&SIGDATA=0...}, XML in GBK, root
 * {@code Message{Head{TrsCode, ...}, Body}}. Answers {@code Message{Sys_Head{ReturnCode, ReturnMsg}, Body}},
 * ReturnCode 000000 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<AcNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <Reference>_<Amount>_<D|C>[_<counterparty account>].pdf}, e.g. {@code 8800123_100.00_D_6222001.pdf}.
 * <ul>
 * <li>B2EActTrsQry (AcNo, BeginDate..EndDate, PageCount, PageNo): {@code Body{TotleCount, List{Map{Reference, Amount,
 * DcFlag, OppAcNo}}}} for the page of the account's receipt files in the date range;</li>
 * <li>B2EEleReceiptPrintDetailPrint (AcNo, BeginDate..EndDate, SeqList/Row/SeqNo): {@code Body{FileName, FileContent}},
 * the base64 of the receipt file whose Reference is SeqNo.</li>
 * </ul>
 * A password other than the one the stand-in was started with, an account the folder does not hold or a receipt it
 * does not hold is answered with an error code and message.
 */
public class ZybDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String SUCCESS = "000000";
    public static final String ERR_PASSWORD = "EB0001";
    public static final String ERR_ACCOUNT = "EB0002";
    public static final String ERR_RECEIPT = "EB0003";
    public static final String ERR_REQUEST = "EB0009";

    private final ReceiptFolder folder;
    private final String password;
    private StandInHttpServer server;

    private ZybDcFrontEnd(ReceiptFolder folder, String password) {
        this.folder = folder;
        this.password = password;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; password null = any. */
    public static ZybDcFrontEnd start(int port, Path folder, String password) {
        ZybDcFrontEnd frontEnd = new ZybDcFrontEnd(new ReceiptFolder(folder), password);
        frontEnd.server = StandInHttpServer.start(port, Map.of("/b2e/", XmlPost.of("text/xml;charset=GBK", frontEnd::answer,
                e -> message(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "").getBytes(GBK))));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code ZybDcFrontEnd <port> <folder> [password]}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "ZybDcFrontEnd <port> <folder> [password]");
        ZybDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]), StandInMain.arg(args, 2));
        StandInMain.serve("ZYB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + "/b2e/ serving " + Paths.get(args[1]).toAbsolutePath());
    }

    private byte[] answer(Element request, HttpExchange exchange) {
        String answer;
        String path = exchange.getRequestURI().getPath();
        String trsCode = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
        String given = StandInHttpServer.query(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8)
                .getOrDefault("userPassword", "");
        Element body = Xml.child(request, "Body");
        String accNo = Xml.text(body, "AcNo");
        if (password != null && !password.equals(given)) {
            answer = message(ERR_PASSWORD, "用户密码错误", "");
        } else if (!folder.hasAccount(accNo)) {
            answer = message(ERR_ACCOUNT, "账号[" + accNo + "]不存在", "");
        } else if ("B2EActTrsQry".equals(trsCode)) {
            answer = details(body, accNo);
        } else if ("B2EEleReceiptPrintDetailPrint".equals(trsCode)) {
            answer = print(body, accNo);
        } else {
            answer = message(ERR_REQUEST, "不支持的交易[" + trsCode + "]", "");
        }
        return answer.getBytes(GBK);
    }

    private String details(Element body, String accNo) {
        List<String[]> rows = new ArrayList<>();
        for (LocalDate day : days(body)) {
            for (Path file : folder.files(accNo, day)) {
                rows.add(ReceiptFolder.fields(file, "0.00", "D", ""));
            }
        }
        int pageCount = Integer.parseInt(Xml.text(body, "PageCount"));
        int pageNo = Math.max(Integer.parseInt(Xml.text(body, "PageNo")), 1);
        StringBuilder list = new StringBuilder();
        for (int i = (pageNo - 1) * pageCount; i < rows.size() && i < pageNo * pageCount; i++) {
            String[] row = rows.get(i);
            list.append("<Map><Reference>").append(Xml.esc(row[0])).append("</Reference><Amount>").append(Xml.esc(row[1]))
                    .append("</Amount><DcFlag>").append(Xml.esc(row[2])).append("</DcFlag><OppAcNo>").append(Xml.esc(row[3]))
                    .append("</OppAcNo></Map>");
        }
        return message(SUCCESS, "交易成功", "<TotleCount>" + rows.size() + "</TotleCount><List>" + list + "</List>");
    }

    private String print(Element body, String accNo) {
        String seqNo = Xml.text(Xml.child(Xml.child(body, "SeqList"), "Row"), "SeqNo");
        for (LocalDate day : days(body)) {
            Path file = folder.find(accNo, day, seqNo);
            if (file != null) {
                return message(SUCCESS, "交易成功", "<FileName>" + Xml.esc(file.getFileName().toString()) + "</FileName><FileContent>"
                        + ReceiptFolder.base64(file) + "</FileContent>");
            }
        }
        return message(ERR_RECEIPT, "流水号[" + seqNo + "]的回单不存在", "");
    }

    private static List<LocalDate> days(Element body) {
        return ReceiptFolder.days(Xml.text(body, "BeginDate"), Xml.text(body, "EndDate"));
    }

    private static String message(String code, String msg, String body) {
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><Message><Sys_Head><ReturnCode>" + code + "</ReturnCode><ReturnMsg>"
                + Xml.esc(msg) + "</ReturnMsg></Sys_Head><Body>" + body + "</Body></Message>";
    }
}
