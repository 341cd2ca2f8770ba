/**
 * Stand-in for the CRCB_DC bank's direct-link server (013_receipt): answers the receipt list request CL0146, the receipt
 * file-name request CL0147 and the receipt file download from a folder of receipt files.
 */
package stubs.banks.crcb;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;

/**
 * UTF-8 XML over HTTP on 127.0.0.1, {@code <Message><Head><TxCode/>...</Head><Body>...</Body></Message>}; answers carry
 * {@code Head{TxCode, RetCode, RetMsg}}, RetCode 000000 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder}; a file's name carries the transaction:
 * {@code <unionSeqNo>_<TxnAmt>_<CredFlag>[_<SettlAcct>].pdf}, e.g. {@code 7001_100.00_D_6222001.pdf}.
 * <ul>
 * <li>{@code POST} (any path) CL0146 (AcctNo, StartDate..EndDate, StartIndex, QueryNum): one
 * {@code Row{unionSeqNo, TxnAmt, CredFlag, SettlAcct}} per receipt of the account in the date range, from StartIndex,
 * at most QueryNum rows.</li>
 * <li>{@code POST} CL0147 (AcctNo, TxnDate, unionSeqNo): {@code downloadFileNme} = {@code <AcctNo>_<TxnDate>_<unionSeqNo>}
 * and {@code verifyCode}, a check code the download must present.</li>
 * <li>{@code GET /download?DownloadFileNme=&electricNo=}: the receipt's bytes; 404 for an unknown name or a wrong
 * code.</li>
 * </ul>
 */
public class CrcbDcFrontEnd implements AutoCloseable {

    public static final String DOWNLOAD_PATH = "/download";
    public static final String SUCCESS = "000000";
    public static final String ERR_ACCOUNT = "CL1001";
    public static final String ERR_RECEIPT = "CL1002";
    public static final String ERR_REQUEST = "CL1009";

    private final ReceiptFolder folder;
    private StandInHttpServer server;

    private CrcbDcFrontEnd(ReceiptFolder folder) {
        this.folder = folder;
    }

    /** Starts the server on 127.0.0.1 at the port (0 = any free port) over the folder. */
    public static CrcbDcFrontEnd start(int port, Path folder) {
        CrcbDcFrontEnd frontEnd = new CrcbDcFrontEnd(new ReceiptFolder(folder));
        frontEnd.server = StandInHttpServer.start(port, Map.of("/", frontEnd::message, DOWNLOAD_PATH, frontEnd::download));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The download address prefix (the bank login's {@code receipt_download_pre}). */
    public String downloadPrefix() {
        return "http://127.0.0.1:" + getPort() + DOWNLOAD_PATH;
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code CrcbDcFrontEnd <port> <folder>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "CrcbDcFrontEnd <port> <folder>");
        CrcbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        StandInMain.serve("CRCB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", receipt_download_pre="
                + frontEnd.downloadPrefix() + ", serving " + Paths.get(args[1]).toAbsolutePath());
    }

    private void message(HttpExchange exchange) throws IOException {
        String request = new String(StandInHttpServer.body(exchange), StandardCharsets.UTF_8);
        String txCode = Xml.tag(request, "TxCode");
        String body;
        try {
            body = answer(txCode, request);
        } catch (RuntimeException e) {
            body = head(txCode, ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message>" + body + "</Message>";
        StandInHttpServer.answer(exchange, 200, "text/xml;charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String txCode, String request) {
        String accNo = Xml.tag(request, "AcctNo");
        if (!"CL0146".equals(txCode) && !"CL0147".equals(txCode)) {
            return head(txCode, ERR_REQUEST, "不支持的交易码[" + txCode + "]");
        }
        if (!folder.hasAccount(accNo)) {
            return head(txCode, ERR_ACCOUNT, "账号[" + accNo + "]未开通电子回单服务");
        }
        if ("CL0146".equals(txCode)) {
            List<LocalDate> days = ReceiptFolder.days(Xml.tag(request, "StartDate"), Xml.tag(request, "EndDate"));
            int start = Integer.parseInt(Xml.tag(request, "StartIndex"));
            int count = Integer.parseInt(Xml.tag(request, "QueryNum"));
            StringBuilder rows = new StringBuilder();
            int index = 0;
            for (LocalDate day : days) {
                for (Path file : folder.files(accNo, day)) {
                    if (index >= start && index < start + count) {
                        String[] r = ReceiptFolder.fields(file, "0.00", "D", "");
                        rows.append("<Row><unionSeqNo>").append(r[0]).append("</unionSeqNo><TxnAmt>").append(r[1])
                                .append("</TxnAmt><CredFlag>").append(r[2]).append("</CredFlag><SettlAcct>").append(r[3])
                                .append("</SettlAcct></Row>");
                    }
                    index++;
                }
            }
            return head(txCode, SUCCESS, "交易成功") + "<Body><TotalNum>" + index + "</TotalNum><List>" + rows + "</List></Body>";
        }
        String day = Xml.tag(request, "TxnDate");
        String seqNo = Xml.tag(request, "unionSeqNo");
        if (folder.find(accNo, LocalDate.parse(day, ReceiptFolder.DAY), seqNo) == null) {
            return head(txCode, ERR_RECEIPT, "交易日期[" + day + "]流水号[" + seqNo + "]的回单不存在");
        }
        String name = accNo + "_" + day + "_" + seqNo;
        return head(txCode, SUCCESS, "交易成功") + "<Body><downloadFileNme>" + name + "</downloadFileNme><verifyCode>"
                + verifyCode(name) + "</verifyCode></Body>";
    }

    private void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandInHttpServer.query(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        String name = query.getOrDefault("DownloadFileNme", "");
        String[] parts = name.split("_", 3);
        Path file = null;
        if (parts.length == 3 && verifyCode(name).equals(query.get("electricNo")) && folder.hasAccount(parts[0])) {
            try {
                file = folder.find(parts[0], LocalDate.parse(parts[1], ReceiptFolder.DAY), parts[2]);
            } catch (RuntimeException e) {
                file = null;
            }
        }
        if (file == null) {
            StandInHttpServer.answer(exchange, 404, null, new byte[0]);
            return;
        }
        StandInHttpServer.answer(exchange, 200, "application/pdf", Files.readAllBytes(file));
    }

    private static String verifyCode(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("CRCB|" + name).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String head(String txCode, String code, String message) {
        return "<Head><TxCode>" + txCode + "</TxCode><RetCode>" + code + "</RetCode><RetMsg>" + message + "</RetMsg></Head>";
    }
}
