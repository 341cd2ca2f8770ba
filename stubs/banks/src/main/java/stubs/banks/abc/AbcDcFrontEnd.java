/**
 * Stand-in for the ABC_DC bank's front end (001_dc): a TCP server answering the receipt requests CMRA25 (the day's
 * receipt bundle), CQRA10 (the day's detail file of an account) and CMRA76 (one transaction's receipt) from a folder of
 * receipt files, and dropping the files it names into that folder's root, where SFTP and the front-end file service
 * serve them.
 */
package stubs.banks.abc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.MessageFrames;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInMain;
import stubs.banks.common.StandInTcpServer;
import stubs.banks.common.Xml;
import stubs.banks.common.Zip;

/**
 * Framing, both ways: a 7-character head, {@code "0" + <byte length of the XML>} padded with spaces, then the XML
 * (GBK, no declaration) with root {@code ap}; one request per connection, closed after the answer. Answers:
 * {@code ap{CCTransCode, ReqSeqNo, RespCode, RespInfo, RxtInfo, FileFlag, Cmp{BatchFileName}}}; RespCode 0000 with
 * RespInfo {@value #SUCCESS_INFO} for success, FileFlag 0 when there is nothing to give.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <JrnNo>_<Amt>[_<CrAccNo>].pdf}, e.g. {@code 10023_150.00_6228480000000000011.pdf}.
 * <ul>
 * <li>CMRA25 (Corp/StartDate): writes {@code <CorpNo>_<yyyyMMdd>.zip} holding {@code <accNo>/<accNo>-<yyyyMMdd>-<JrnNo>.pdf}
 * for every account with receipts that day; BatchFileName is its name.</li>
 * <li>CQRA10 (Cmp/DbAccNo, DbProv, DbCur, Corp/StartDate..EndDate): writes the detail file
 * {@code CQRA10_<DbAccNo>_<StartDate>_<EndDate>.txt} (GBK, one '|'-separated line per receipt: [0] DbProv, [1] DbAccNo,
 * [2] DbCur, [3] date, [5] JrnNo, [10] CrProv, [11] CrAccNo, [12] CrCur, [18] Amt).</li>
 * <li>CMRA76 (Cmp/DbAccNo, TrDate, JrnNo): writes the receipt as {@code CMRA76_<DbAccNo>_<TrDate>_<JrnNo>.pdf}.</li>
 * </ul>
 * An account is found by its folder name, or by the folder whose name ends with the 15/19-digit form the bank is sent.
 * A CorpNo other than the one the stand-in was started with (null = any) is answered with an error.
 */
public class AbcDcFrontEnd implements AutoCloseable {

    public static final String SUCCESS = "0000";
    public static final String SUCCESS_INFO = "交易成功";
    public static final String ERR_CORP = "2001";
    public static final String ERR_REQUEST = "2009";

    private static final Charset GBK = Charset.forName("GBK");
    private static final int HEAD = 7;

    private final ReceiptFolder folder;
    private final String corpNo;
    private StandInTcpServer server;

    private AbcDcFrontEnd(ReceiptFolder folder, String corpNo) {
        this.folder = folder;
        this.corpNo = corpNo;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; corpNo null = any. */
    public static AbcDcFrontEnd start(int port, Path folder, String corpNo) {
        AbcDcFrontEnd frontEnd = new AbcDcFrontEnd(new ReceiptFolder(folder), corpNo);
        frontEnd.server = StandInTcpServer.start(port, "abc-dc-stand-in", frontEnd::serve);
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
     * {@code AbcDcFrontEnd <port> <folder> [sftpPort] [filePort] [corpNo]}: runs the stand-in, the folder's SFTP server
     * (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "AbcDcFrontEnd <port> <folder> [sftpPort] [filePort] [corpNo]");
        Path folder = Paths.get(args[1]);
        AbcDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, StandInMain.arg(args, 4));
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", StandInMain.port(args, 2));
        FrontFileService files = FrontFileService.start(folder, StandInMain.port(args, 3));
        StandInMain.serve("ABC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort()
                + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath());
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        byte[] request = MessageFrames.readLengthPrefixed(in, HEAD, HEAD);
        Document answer;
        try {
            answer = answer(Xml.parse(new String(request, GBK)));
        } catch (Exception e) {
            answer = answer(null, ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
        byte[] body = Xml.toBytes(answer, "GBK", false);
        out.write(String.format("%-7s", "0" + body.length).getBytes(GBK));
        out.write(body);
    }

    private Document answer(Element request) {
        String code = Xml.text(request, "CCTransCode");
        if (corpNo != null && !corpNo.equals(Xml.text(request, "CorpNo"))) {
            return answer(request, ERR_CORP, "企业[" + Xml.text(request, "CorpNo") + "]未签约");
        }
        Document answer = answer(request, SUCCESS, SUCCESS_INFO);
        String fileName;
        if ("CMRA25".equals(code)) {
            fileName = bundle(LocalDate.parse(Xml.text(Xml.child(request, "Corp"), "StartDate"), ReceiptFolder.DAY),
                    Xml.text(request, "CorpNo"));
        } else if ("CQRA10".equals(code)) {
            fileName = details(request);
        } else if ("CMRA76".equals(code)) {
            fileName = receipt(Xml.child(request, "Cmp"));
        } else {
            return answer(request, ERR_REQUEST, "不支持的交易[" + code + "]");
        }
        Xml.add(answer.getDocumentElement(), "FileFlag", fileName == null ? "0" : "1");
        Xml.add(Xml.add(answer.getDocumentElement(), "Cmp", null), "BatchFileName", fileName == null ? "" : fileName);
        return answer;
    }

    /** The day's bundle of every account, or null when no account has receipts that day. */
    private String bundle(LocalDate day, String corp) {
        String date = ReceiptFolder.DAY.format(day);
        String name = (corp == null || corp.isEmpty() ? "CMRA25" : corp) + "_" + date + ".zip";
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String accNo : folder.accounts()) {
            for (Path file : folder.files(accNo, day)) {
                entries.put(accNo + "/" + accNo + "-" + date + "-" + receipt(file)[0] + ".pdf", ReceiptFolder.read(file));
            }
        }
        if (entries.isEmpty()) {
            return null;
        }
        folder.drop("", name, Zip.of(entries));
        return name;
    }

    /** The detail file of the account over the dates, or null when it has no receipts then. */
    private String details(Element request) {
        Element cmp = Xml.child(request, "Cmp");
        Element corp = Xml.child(request, "Corp");
        String accNo = Xml.text(cmp, "DbAccNo");
        String prov = Xml.text(cmp, "DbProv");
        String cur = Xml.text(cmp, "DbCur");
        String start = Xml.text(corp, "StartDate");
        String end = Xml.text(corp, "EndDate");
        String account = account(accNo);
        StringBuilder lines = new StringBuilder();
        for (LocalDate day : account == null ? List.<LocalDate>of() : ReceiptFolder.days(start, end)) {
            for (Path file : folder.files(account, day)) {
                String[] receipt = receipt(file);
                String[] fields = new String[19];
                Arrays.fill(fields, "");
                fields[0] = prov;
                fields[1] = accNo;
                fields[2] = cur;
                fields[3] = ReceiptFolder.DAY.format(day);
                fields[5] = receipt[0];
                fields[10] = prov;
                fields[11] = receipt[2];
                fields[12] = cur;
                fields[18] = receipt[1];
                lines.append(String.join("|", fields)).append("\r\n");
            }
        }
        if (lines.length() == 0) {
            return null;
        }
        String name = "CQRA10_" + accNo + "_" + start + "_" + end + ".txt";
        folder.drop("", name, lines.toString().getBytes(GBK));
        return name;
    }

    /** The receipt of the transaction, or null when the folder does not hold it. */
    private String receipt(Element cmp) {
        String accNo = Xml.text(cmp, "DbAccNo");
        String date = Xml.text(cmp, "TrDate");
        String jrnNo = Xml.text(cmp, "JrnNo");
        String account = account(accNo);
        Path file = account == null ? null : folder.find(account, LocalDate.parse(date, ReceiptFolder.DAY), jrnNo);
        if (file == null) {
            return null;
        }
        String name = "CMRA76_" + accNo + "_" + date + "_" + jrnNo + ".pdf";
        folder.drop("", name, file);
        return name;
    }

    /** The folder name of the account the bank is sent (its 15/19-digit form), or null. */
    private String account(String accNo) {
        if (folder.hasAccount(accNo)) {
            return accNo;
        }
        for (String account : folder.accounts()) {
            if (account.endsWith(accNo)) {
                return account;
            }
        }
        return null;
    }

    /** JrnNo, Amt, CrAccNo ("" when absent) from the file's name. */
    private static String[] receipt(Path file) {
        return ReceiptFolder.fields(file, "0.00", "");
    }

    private static Document answer(Element request, String code, String info) {
        Document document = Xml.document("ap");
        Element root = document.getDocumentElement();
        Xml.add(root, "CCTransCode", Xml.text(request, "CCTransCode"));
        Xml.add(root, "ReqSeqNo", Xml.text(request, "ReqSeqNo"));
        Xml.add(root, "RespCode", code);
        Xml.add(root, "RespInfo", info);
        Xml.add(root, "RxtInfo", SUCCESS.equals(code) ? "" : info);
        return document;
    }
}
