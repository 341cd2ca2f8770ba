/**
 * Stand-in for the CITIC_DC bank's direct-link front end (010_receipt): answers the receipt list request DLEDDRSQ and the
 * receipt file request DLEDDRDL from a folder of receipt files.
 */
package stubs.banks.citic;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.Charset;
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
 * {@code POST} on any path, XML in GBK, root {@code stream{action, userName, ...}}. Answers
 * {@code stream{status, statusText, ...}}, status AAAAAAA for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <brseqNo>_<amount>_<D|C>[_<counterparty account>].pdf}, e.g.
 * {@code 2024010588001234567800001_100.00_D_6222001.pdf}. billType is {@value #BILL_TYPE} for every receipt.
 * <ul>
 * <li>DLEDDRSQ (accNo, startDate..endDate, pageSize, startNo from 1): {@code totalCount} and
 * {@code list{row{brseqNo, billType, payerAccNo, payeeAccNo, cdfg}}} for the page of the account's receipt files in
 * the date range (the account is the payer of a D receipt, the payee of a C receipt);</li>
 * <li>DLEDDRDL (accNo, transDate, billType, brseqNo): {@code fileName} and {@code fileContent} = the base64 of the receipt file
 * whose brseqNo it is.</li>
 * </ul>
 * A user other than the one the stand-in was started with, an account the folder does not hold or a receipt it does
 * not hold is answered with an error status and text.
 */
public class CiticDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String SUCCESS = "AAAAAAA";
    public static final String ERR_USER = "DLE0001";
    public static final String ERR_ACCOUNT = "DLE0002";
    public static final String ERR_RECEIPT = "DLE0003";
    public static final String ERR_REQUEST = "DLE0009";
    public static final String BILL_TYPE = "1";

    private final ReceiptFolder folder;
    private final String userName;
    private StandInHttpServer server;

    private CiticDcFrontEnd(ReceiptFolder folder, String userName) {
        this.folder = folder;
        this.userName = userName;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; userName null = any. */
    public static CiticDcFrontEnd start(int port, Path folder, String userName) {
        CiticDcFrontEnd frontEnd = new CiticDcFrontEnd(new ReceiptFolder(folder), userName);
        frontEnd.server = StandInHttpServer.start(port, Map.of("/", XmlPost.of("application/xml;charset=GBK", frontEnd::answer,
                e -> reply(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "").getBytes(GBK))));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code CiticDcFrontEnd <port> <folder> [userName]}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "CiticDcFrontEnd <port> <folder> [userName]");
        CiticDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]), StandInMain.arg(args, 2));
        StandInMain.serve("CITIC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    private byte[] answer(Element request, HttpExchange exchange) {
        String answer;
        String action = Xml.text(request, "action");
        String accNo = Xml.text(request, "accNo");
        if (userName != null && !userName.equals(Xml.text(request, "userName"))) {
            answer = reply(ERR_USER, "用户[" + Xml.text(request, "userName") + "]不存在", "");
        } else if (!folder.hasAccount(accNo)) {
            answer = reply(ERR_ACCOUNT, "账号[" + accNo + "]不存在", "");
        } else if ("DLEDDRSQ".equals(action)) {
            answer = list(request, accNo);
        } else if ("DLEDDRDL".equals(action)) {
            answer = file(request, accNo);
        } else {
            answer = reply(ERR_REQUEST, "不支持的交易[" + action + "]", "");
        }
        return answer.getBytes(GBK);
    }

    private String list(Element request, String accNo) {
        List<String[]> rows = new ArrayList<>();
        for (LocalDate day : ReceiptFolder.days(Xml.text(request, "startDate"), Xml.text(request, "endDate"))) {
            for (Path file : folder.files(accNo, day)) {
                rows.add(ReceiptFolder.fields(file, "0.00", "D", ""));
            }
        }
        int startNo = Math.max(Integer.parseInt(Xml.text(request, "startNo")), 1);
        int pageSize = Integer.parseInt(Xml.text(request, "pageSize"));
        StringBuilder list = new StringBuilder();
        for (int i = startNo - 1; i < rows.size() && i < startNo - 1 + pageSize; i++) {
            String[] row = rows.get(i);
            boolean debit = "D".equals(row[2]);
            list.append("<row><brseqNo>").append(Xml.esc(row[0])).append("</brseqNo><billType>").append(BILL_TYPE)
                    .append("</billType><payerAccNo>").append(Xml.esc(debit ? accNo : row[3])).append("</payerAccNo><payeeAccNo>")
                    .append(Xml.esc(debit ? row[3] : accNo)).append("</payeeAccNo><cdfg>").append(Xml.esc(row[2])).append("</cdfg></row>");
        }
        return reply(SUCCESS, "交易成功", "<totalCount>" + rows.size() + "</totalCount><list>" + list + "</list>");
    }

    private String file(Element request, String accNo) {
        String brseqNo = Xml.text(request, "brseqNo");
        Path file = folder.find(accNo, LocalDate.parse(Xml.text(request, "transDate"), ReceiptFolder.DAY), brseqNo);
        if (file == null) {
            return reply(ERR_RECEIPT, "回单[" + brseqNo + "]不存在", "");
        }
        return reply(SUCCESS, "交易成功", "<fileName>" + Xml.esc(file.getFileName().toString()) + "</fileName><fileContent>"
                + ReceiptFolder.base64(file) + "</fileContent>");
    }

    private static String reply(String status, String statusText, String rest) {
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><stream><status>" + status + "</status><statusText>" + Xml.esc(statusText)
                + "</statusText>" + rest + "</stream>";
    }
}
