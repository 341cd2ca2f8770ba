/**
 * Stand-in for the YNHTB_DC bank's enterprise front end (026_dc): answers the detail file query 500002 and the single
 * receipt request 520005 from a folder of receipt files, pushing the files it names to where its SFTP server serves them.
 */
package stubs.banks.ynhtb;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;
import stubs.banks.common.XmlPost;

/**
 * HTTP POST to any path on 127.0.0.1, XML {@code HTBankData{ReqData{ReqHead{Version, TranCode, TermDate, TermTime,
 * SeqNo, CorpId}, ReqParam{...}}}}; the answer, in UTF-8 (the charset YNHTB_DC's metadata declares) and without an
 * XML declaration, is {@code HTBankData{RspData{RspHead{RspCode, RspMsg}, Result{...}}}}, RspCode 000000 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <seqNo>_<amount>_<dcFlag>[_<dtlSeqNo>[_<oppAccNo>]].pdf}, seqNo a number, e.g.
 * {@code 3001_100.00_D_1_6222001.pdf} (dtlSeqNo 1 when absent).
 * <ul>
 * <li>500002 (AcctNo, BeginDate, EndDate yyyyMMdd): writes the detail file {@code <AcctNo>_<BeginDate>_<EndDate>.txt}
 * into {@code <root>/outbox/}, GBK, one line per receipt {@code acct|!yyyy-MM-dd|!CNY|!amount|!oppAcct|!-|!-|!-|!dcFlag|!
 * seqNo|!dtlSeqNo}, and answers {@code Result{FileName, TotalNum}} (TotalNum 0 and no file when there is none).</li>
 * <li>520005 (AcctNo, HostTranDate yyyy-MM-dd, HostSeqNo, DcFlag, DtlSeqNo): copies the receipt file into
 * {@code <root>/outbox/} and answers {@code Result{FileName}}.</li>
 * </ul>
 * The SFTP server serves the receipt folder, so the client's ftp_path is {@code /outbox}. A CorpId other than the one
 * the stand-in was started with, an account the folder does not hold, or a receipt it does not hold is answered with an
 * error code and message.
 */
public class YnhtbDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String OUTBOX = "outbox";
    public static final String SUCCESS = "000000";
    public static final String ERR_CORP = "E10001";
    public static final String ERR_ACCOUNT = "E10002";
    public static final String ERR_RECEIPT = "E10003";
    public static final String ERR_REQUEST = "E10009";
    private static final DateTimeFormatter DASHED = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final ReceiptFolder folder;
    private final String corpId;
    private StandInHttpServer server;

    private YnhtbDcFrontEnd(ReceiptFolder folder, String corpId) {
        this.folder = folder;
        this.corpId = corpId;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; corpId is the one it accepts (null = any). */
    public static YnhtbDcFrontEnd start(int port, Path folder, String corpId) {
        YnhtbDcFrontEnd frontEnd = new YnhtbDcFrontEnd(new ReceiptFolder(folder), corpId);
        frontEnd.server = StandInHttpServer.start(port, Map.of("/", XmlPost.of("text/xml;charset=UTF-8",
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

    /**
     * {@code YnhtbDcFrontEnd <port> <folder> [sftpPort] [corpId]}: runs the stand-in and the folder's SFTP server (user
     * receipt, password receipt) until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "YnhtbDcFrontEnd <port> <folder> [sftpPort] [corpId]");
        Path folder = Paths.get(args[1]);
        YnhtbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, StandInMain.arg(args, 3));
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", StandInMain.port(args, 2));
        StandInMain.serve("YNHTB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort() + ", serving "
                + folder.toAbsolutePath() + " (pushed files in " + OUTBOX + "/)");
    }

    private Document answer(Element request) {
        Element reqData = Xml.required(request, "ReqData");
        Element head = Xml.required(reqData, "ReqHead");
        Element param = Xml.required(reqData, "ReqParam");
        if (corpId != null && !corpId.equals(Xml.text(head, "CorpId"))) {
            return answer(ERR_CORP, "企业客户号[" + Xml.text(head, "CorpId") + "]不存在");
        }
        String accNo = Xml.text(param, "AcctNo");
        if (!folder.hasAccount(accNo)) {
            return answer(ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        String tranCode = Xml.text(head, "TranCode");
        if ("500002".equals(tranCode)) {
            return detailFile(accNo, Xml.text(param, "BeginDate"), Xml.text(param, "EndDate"));
        }
        if ("520005".equals(tranCode)) {
            return receiptFile(accNo, LocalDate.parse(Xml.text(param, "HostTranDate"), DASHED), Xml.text(param, "HostSeqNo"),
                    Xml.text(param, "DtlSeqNo"));
        }
        return answer(ERR_REQUEST, "不支持的交易码[" + tranCode + "]");
    }

    private Document detailFile(String accNo, String begin, String end) {
        StringBuilder lines = new StringBuilder();
        int total = 0;
        for (LocalDate day : ReceiptFolder.days(begin, end)) {
            for (Path file : folder.files(accNo, day)) {
                String[] r = receipt(file);
                lines.append(String.join("|!", accNo, DASHED.format(day), "CNY", r[1], r[4], "-", "-", "-", r[2], r[0], r[3]))
                        .append("\r\n");
                total++;
            }
        }
        Map<String, String> result = new LinkedHashMap<>();
        if (total > 0) {
            String fileName = accNo + "_" + begin + "_" + end + ".txt";
            folder.drop(OUTBOX, fileName, lines.toString().getBytes(GBK));
            result.put("FileName", fileName);
        } else {
            result.put("FileName", "");
        }
        result.put("TotalNum", String.valueOf(total));
        return success(result);
    }

    private Document receiptFile(String accNo, LocalDate day, String seqNo, String dtlSeqNo) {
        for (Path file : folder.files(accNo, day)) {
            String[] r = receipt(file);
            if (r[0].equals(seqNo) && (dtlSeqNo.isEmpty() || r[3].equals(dtlSeqNo))) {
                folder.drop(OUTBOX, file.getFileName().toString(), file);
                return success(Map.of("FileName", file.getFileName().toString()));
            }
        }
        return answer(ERR_RECEIPT, "交易日期[" + DASHED.format(day) + "]流水号[" + seqNo + "]的回单不存在");
    }

    /** seqNo, amount, dcFlag, dtlSeqNo, oppAccNo from the file's name. */
    private static String[] receipt(Path file) {
        return ReceiptFolder.fields(file, "0.00", "D", "1", "-");
    }

    private static Document success(Map<String, String> result) {
        Document answer = answer(SUCCESS, "交易成功");
        Element element = Xml.add(Xml.child(answer.getDocumentElement(), "RspData"), "Result", null);
        result.forEach((name, value) -> Xml.add(element, name, value));
        return answer;
    }

    private static Document answer(String code, String message) {
        Document document = Xml.document("HTBankData");
        Element head = Xml.add(Xml.add(document.getDocumentElement(), "RspData", null), "RspHead", null);
        Xml.add(head, "RspCode", code);
        Xml.add(head, "RspMsg", message);
        return document;
    }

    private static byte[] toBytes(Document document) {
        return Xml.toBytes(document, "UTF-8", false);
    }
}
