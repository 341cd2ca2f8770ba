/**
 * Stand-in for the ZSB_DC bank's direct-link front end (029_receipt): answers the detail file query 200112 and the
 * receipt query 200120 from a folder of receipt files, pushing the files it names to where its SFTP server and the
 * front-end file service serve them.
 */
package stubs.banks.zsb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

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
 * Plain TCP on 127.0.0.1, GBK XML without declaration, {@code ap{head{tr_code, cms_corp_no, ..., file_flag}, body{...}}}.
 * Both ways a message starts with its length (the bytes that follow it) as 10 characters padded with spaces, then
 * "00", then the XML; the connection is closed after the answer. The answer's head carries succ_flag 0 and ret_code
 * 0000 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <serialNo>[_<amount>[_<D|C>]].pdf}, e.g. {@code 9001_100.00_D.pdf}.
 * <ul>
 * <li>200112 (acno, start_date..end_date yyyyMMdd, pageno from 1): ten receipts a page; writes the page's detail file
 * {@code <acno>_<start>_<end>_<pageno>.txt} into {@code <root>/outbox/}, GBK, a header line
 * {@code serial_no|amount|dc_flag|trans_date} and one line per receipt, and answers {@code body{totalfilename,
 * record_num, total_record_num, file_name}}; file_flag 0 when there is none.</li>
 * <li>200120 (accno, date, query_type, serial_no): copies the receipt file into {@code <root>/outbox/} as
 * {@code <serialNo>.pdf} and answers {@code body{file_name}}.</li>
 * </ul>
 * A corporate number other than the one the stand-in was started with, an account the folder does not hold, or a
 * receipt it does not hold is answered with succ_flag 1, a ret_code and ret_info.
 */
public class ZsbDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String OUTBOX = "outbox";
    public static final int PAGE_SIZE = 10;
    public static final String ERR_CORP = "E001";
    public static final String ERR_ACCOUNT = "E002";
    public static final String ERR_RECEIPT = "E003";
    public static final String ERR_REQUEST = "E009";
    private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"GBK\"?>";

    private final ReceiptFolder folder;
    private final String corpNo;
    private StandInTcpServer server;

    private ZsbDcFrontEnd(ReceiptFolder folder, String corpNo) {
        this.folder = folder;
        this.corpNo = corpNo;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; corpNo is the one it accepts (null = any). */
    public static ZsbDcFrontEnd start(int port, Path folder, String corpNo) {
        ZsbDcFrontEnd frontEnd = new ZsbDcFrontEnd(new ReceiptFolder(folder), corpNo);
        frontEnd.server = StandInTcpServer.start(port, "zsb-dc-stand-in", frontEnd::serve);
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
     * {@code ZsbDcFrontEnd <port> <folder> [sftpPort] [filePort] [corpNo]}: runs the stand-in, the folder's SFTP server
     * (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "ZsbDcFrontEnd <port> <folder> [sftpPort] [filePort] [corpNo]");
        Path folder = Paths.get(args[1]);
        ZsbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, StandInMain.arg(args, 4));
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", StandInMain.port(args, 2));
        FrontFileService files = FrontFileService.start(folder, StandInMain.port(args, 3));
        StandInMain.serve("ZSB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort()
                + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath() + " (pushed files in " + OUTBOX + "/)");
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        byte[] message = MessageFrames.readLengthPrefixed(in, 10, 10);
        byte[] xml = Xml.toBytes(answer(new String(message, 2, message.length - 2, GBK)), "GBK", false);
        out.write(String.format("%-10d00", xml.length + 2).getBytes(GBK));
        out.write(xml);
    }

    private Document answer(String xml) {
        String trCode = "";
        try {
            Element request = Xml.parse((DECLARATION + xml.trim()).getBytes(GBK));
            Element head = Xml.required(request, "head");
            Element body = Xml.required(request, "body");
            trCode = Xml.text(head, "tr_code");
            if (corpNo != null && !corpNo.equals(Xml.text(head, "cms_corp_no"))) {
                return error(trCode, ERR_CORP, "企业客户号[" + Xml.text(head, "cms_corp_no") + "]不存在");
            }
            if ("200112".equals(trCode)) {
                return details(trCode, body);
            }
            if ("200120".equals(trCode)) {
                return receipt(trCode, body);
            }
            return error(trCode, ERR_REQUEST, "不支持的交易码[" + trCode + "]");
        } catch (Exception e) {
            return error(trCode, ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
    }

    private Document details(String trCode, Element body) {
        String accNo = Xml.text(body, "acno");
        if (!folder.hasAccount(accNo)) {
            return error(trCode, ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        String start = Xml.text(body, "start_date");
        String end = Xml.text(body, "end_date");
        List<String> lines = new ArrayList<>();
        for (LocalDate day : ReceiptFolder.days(start, end)) {
            for (Path file : folder.files(accNo, day)) {
                String[] r = ReceiptFolder.fields(file, "0.00", "D");
                lines.add(String.join("|", r[0], r[1], r[2], ReceiptFolder.DAY.format(day)));
            }
        }
        int page = Xml.text(body, "pageno").isEmpty() ? 1 : Integer.parseInt(Xml.text(body, "pageno"));
        int first = (page - 1) * PAGE_SIZE;
        String totalName = accNo + "_" + start + "_" + end + ".txt";
        if (first >= lines.size()) {
            Document answer = success(trCode, "0");
            Element answerBody = Xml.child(answer.getDocumentElement(), "body");
            Xml.add(answerBody, "totalfilename", totalName);
            Xml.add(answerBody, "record_num", "0");
            Xml.add(answerBody, "total_record_num", String.valueOf(lines.size()));
            Xml.add(answerBody, "file_name", "");
            return answer;
        }
        List<String> pageLines = lines.subList(first, Math.min(first + PAGE_SIZE, lines.size()));
        String fileName = accNo + "_" + start + "_" + end + "_" + page + ".txt";
        StringBuilder content = new StringBuilder("serial_no|amount|dc_flag|trans_date\r\n");
        for (String line : pageLines) {
            content.append(line).append("\r\n");
        }
        folder.drop(OUTBOX, fileName, content.toString().getBytes(GBK));
        Document answer = success(trCode, "1");
        Element answerBody = Xml.child(answer.getDocumentElement(), "body");
        Xml.add(answerBody, "totalfilename", totalName);
        Xml.add(answerBody, "record_num", String.valueOf(pageLines.size()));
        Xml.add(answerBody, "total_record_num", String.valueOf(lines.size()));
        Xml.add(answerBody, "file_name", fileName);
        return answer;
    }

    private Document receipt(String trCode, Element body) {
        String accNo = Xml.text(body, "accno");
        if (!folder.hasAccount(accNo)) {
            return error(trCode, ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        String date = Xml.text(body, "date");
        String serialNo = Xml.text(body, "serial_no");
        Path file = folder.find(accNo, LocalDate.parse(date, ReceiptFolder.DAY), serialNo);
        if (file == null) {
            return error(trCode, ERR_RECEIPT, "交易日期[" + date + "]流水号[" + serialNo + "]的回单不存在");
        }
        String name = serialNo + ".pdf";
        folder.drop(OUTBOX, name, file);
        Document answer = success(trCode, "0");
        Xml.add(Xml.child(answer.getDocumentElement(), "body"), "file_name", name);
        return answer;
    }

    private static Document success(String trCode, String fileFlag) {
        Document answer = answer(trCode, "0", "0000", "交易成功", fileFlag);
        Xml.add(answer.getDocumentElement(), "body", null);
        return answer;
    }

    private static Document error(String trCode, String code, String message) {
        return answer(trCode, "1", code, message, "0");
    }

    private static Document answer(String trCode, String succFlag, String retCode, String retInfo, String fileFlag) {
        Document document = Xml.document("ap");
        document.setXmlStandalone(true);
        Element head = Xml.add(document.getDocumentElement(), "head", null);
        Xml.add(head, "tr_code", trCode);
        Xml.add(head, "succ_flag", succFlag);
        Xml.add(head, "ret_code", retCode);
        Xml.add(head, "ret_info", retInfo);
        Xml.add(head, "ext_info", "");
        Xml.add(head, "file_flag", fileFlag);
        return document;
    }
}
