/**
 * Stand-in for the YNHTB_DC bank's enterprise front end (026_dc): answers the detail file query 500002 and the single
 * receipt request 520005 from a folder of receipt files, pushing the files it names to where its SFTP server serves them.
 */
package stubs.banks.ynhtb;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;

/**
 * HTTP POST to any path on 127.0.0.1, XML {@code HTBankData{ReqData{ReqHead{Version, TranCode, TermDate, TermTime,
 * SeqNo, CorpId}, ReqParam{...}}}}; the answer, in GBK, is {@code HTBankData{RspData{RspHead{RspCode, RspMsg},
 * Result{...}}}}, RspCode 000000 for success.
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
        frontEnd.server = StandInHttpServer.start(port, Map.of("/", frontEnd::handle));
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
        if (args.length < 2) {
            System.err.println("usage: YnhtbDcFrontEnd <port> <folder> [sftpPort] [corpId]");
            System.exit(2);
        }
        Path folder = Paths.get(args[1]);
        YnhtbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, args.length > 3 ? args[3] : null);
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("YNHTB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort() + ", serving "
                + folder.toAbsolutePath() + " (pushed files in " + OUTBOX + "/)");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Document answer;
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(StandInHttpServer.body(exchange))).getDocumentElement();
            answer = answer(request);
        } catch (Exception e) {
            answer = error(ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
        StandInHttpServer.answer(exchange, 200, "text/xml;charset=GBK", toBytes(answer));
    }

    private Document answer(Element request) throws Exception {
        Element reqData = child(request, "ReqData");
        Element head = child(reqData, "ReqHead");
        Element param = child(reqData, "ReqParam");
        if (corpId != null && !corpId.equals(text(head, "CorpId"))) {
            return error(ERR_CORP, "企业客户号[" + text(head, "CorpId") + "]不存在");
        }
        String accNo = text(param, "AcctNo");
        if (!folder.hasAccount(accNo)) {
            return error(ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        String tranCode = text(head, "TranCode");
        if ("500002".equals(tranCode)) {
            return detailFile(accNo, text(param, "BeginDate"), text(param, "EndDate"));
        }
        if ("520005".equals(tranCode)) {
            return receiptFile(accNo, LocalDate.parse(text(param, "HostTranDate"), DASHED), text(param, "HostSeqNo"),
                    text(param, "DtlSeqNo"));
        }
        return error(ERR_REQUEST, "不支持的交易码[" + tranCode + "]");
    }

    private Document detailFile(String accNo, String begin, String end) throws Exception {
        StringBuilder lines = new StringBuilder();
        int total = 0;
        for (LocalDate day = LocalDate.parse(begin, ReceiptFolder.DAY); !day.isAfter(LocalDate.parse(end, ReceiptFolder.DAY)); day = day.plusDays(1)) {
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
            Files.write(outbox().resolve(fileName), lines.toString().getBytes(GBK));
            result.put("FileName", fileName);
        } else {
            result.put("FileName", "");
        }
        result.put("TotalNum", String.valueOf(total));
        return success(result);
    }

    private Document receiptFile(String accNo, LocalDate day, String seqNo, String dtlSeqNo) throws Exception {
        for (Path file : folder.files(accNo, day)) {
            String[] r = receipt(file);
            if (r[0].equals(seqNo) && (dtlSeqNo.isEmpty() || r[3].equals(dtlSeqNo))) {
                Files.copy(file, outbox().resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                return success(Map.of("FileName", file.getFileName().toString()));
            }
        }
        return error(ERR_RECEIPT, "交易日期[" + DASHED.format(day) + "]流水号[" + seqNo + "]的回单不存在");
    }

    private Path outbox() throws IOException {
        return Files.createDirectories(folder.getRoot().resolve(OUTBOX));
    }

    /** seqNo, amount, dcFlag, dtlSeqNo, oppAccNo from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D",
                parts.length > 3 ? parts[3] : "1", parts.length > 4 ? parts[4] : "-"};
    }

    private static Document success(Map<String, String> result) throws Exception {
        Document answer = answer(SUCCESS, "交易成功");
        Element element = add(child(answer.getDocumentElement(), "RspData"), "Result", null);
        result.forEach((name, value) -> add(element, name, value));
        return answer;
    }

    private static Document error(String code, String message) {
        try {
            return answer(code, message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document answer(String code, String message) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.setXmlStandalone(true);
        Element root = document.createElement("HTBankData");
        document.appendChild(root);
        Element head = add(add(root, "RspData", null), "RspHead", null);
        add(head, "RspCode", code);
        add(head, "RspMsg", message);
        return document;
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        throw new IllegalArgumentException("缺少节点<" + name + ">");
    }

    private static String text(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return node.getTextContent().trim();
            }
        }
        return "";
    }

    private static Element add(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static byte[] toBytes(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "GBK");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
