/**
 * Stand-in for the DLB_DC bank's front end (014_dc): a TCP server answering the receipt requests 416B200110A (the
 * summary file of an account's transactions) and 416B3012 (one transaction's receipt file) from a folder of receipt
 * files, and dropping the files it names into that folder's root, where SFTP and the front-end file service serve them.
 */
package stubs.banks.dlb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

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
 * Framing, both ways: a 10-digit length (of what follows), {@code "00"}, then the XML (GBK, no declaration) with root
 * {@code ap{head{tr_code, ..., succ_flag}, body{...}}}; one request per connection, closed after the answer. succ_flag
 * 0 is success.
 * <ul>
 * <li>416B200110A (body acno, start_date..end_date, cms_corp_no): writes the summary file
 * {@code 416B200110A_<acno>_<start_date>_<end_date>.txt} (GBK, '|'-separated, a title line, then one line per receipt:
 * acno|date|time|crdr_flag|amt|rcv_acno|host_serial_no) and answers {@code body/file_name}.</li>
 * <li>416B3012 (body tr_acdt, acno, host_serial_no): writes the receipt as
 * {@code 416B3012_<acno>_<tr_acdt>_<host_serial_no>.pdf} and answers {@code body{pay_acno, tr_acdt, host_serial_no,
 * rcv_acno, amt, crdr_flag, ReportFileFlag=1, ErrInfo, ReportFileName}}.</li>
 * </ul>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <host_serial_no>_<amt>_<D|C>[_<OppAccNo>].pdf}, e.g. {@code 77001_150.00_C_6222001.pdf}.
 * A cms_corp_no other than the one the stand-in was started with (null = any) is answered with an error.
 */
public class DlbDcFrontEnd implements AutoCloseable {

    public static final String SUCCESS = "0";
    public static final String FAILURE = "1";

    private static final Charset GBK = Charset.forName("GBK");
    private static final int LENGTH_DIGITS = 10;

    private final ReceiptFolder folder;
    private final String cmsCorpNo;
    private StandInTcpServer server;

    private DlbDcFrontEnd(ReceiptFolder folder, String cmsCorpNo) {
        this.folder = folder;
        this.cmsCorpNo = cmsCorpNo;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; cmsCorpNo null = any. */
    public static DlbDcFrontEnd start(int port, Path folder, String cmsCorpNo) {
        DlbDcFrontEnd frontEnd = new DlbDcFrontEnd(new ReceiptFolder(folder), cmsCorpNo);
        frontEnd.server = StandInTcpServer.start(port, "dlb-dc-stand-in", frontEnd::serve);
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
     * {@code DlbDcFrontEnd <port> <folder> [sftpPort] [filePort] [cmsCorpNo]}: runs the stand-in, the folder's SFTP
     * server (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "DlbDcFrontEnd <port> <folder> [sftpPort] [filePort] [cmsCorpNo]");
        Path folder = Paths.get(args[1]);
        DlbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, StandInMain.arg(args, 4));
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", StandInMain.port(args, 2));
        FrontFileService files = FrontFileService.start(folder, StandInMain.port(args, 3));
        StandInMain.serve("DLB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort()
                + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath());
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        byte[] body = Xml.toBytes(answer(MessageFrames.readLengthPrefixed(in, LENGTH_DIGITS, LENGTH_DIGITS)), "GBK", false);
        out.write(String.format("%0" + LENGTH_DIGITS + "d00", body.length + 2).getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    private Document answer(byte[] request) {
        Element root;
        try {
            // the frame's "00" comes before the XML
            root = Xml.parse(new String(request, 2, request.length - 2, GBK).trim().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return answer(null, FAILURE);
        }
        Element head = Xml.child(root, "head");
        Element body = Xml.child(root, "body");
        String trCode = Xml.text(head, "tr_code");
        if ("416B200110A".equals(trCode)) {
            return summary(head, body);
        }
        if ("416B3012".equals(trCode)) {
            return receipt(head, body);
        }
        return answer(head, FAILURE);
    }

    private Document summary(Element head, Element body) {
        if (cmsCorpNo != null && !cmsCorpNo.equals(Xml.text(body, "cms_corp_no"))) {
            return answer(head, FAILURE);
        }
        String accNo = Xml.text(body, "acno");
        String start = Xml.text(body, "start_date");
        String end = Xml.text(body, "end_date");
        StringBuilder lines = new StringBuilder("账号|交易日期|交易时间|借贷标志|金额|对方账号|主机流水号\r\n");
        for (LocalDate day : ReceiptFolder.days(start, end)) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = receipt(file);
                lines.append(String.join("|", accNo, ReceiptFolder.DAY.format(day), "000000", receipt[2], receipt[1],
                        receipt[3], receipt[0])).append("\r\n");
            }
        }
        String name = "416B200110A_" + accNo + "_" + start + "_" + end + ".txt";
        folder.drop("", name, lines.toString().getBytes(GBK));
        Document answer = answer(head, SUCCESS);
        Xml.add(Xml.child(answer.getDocumentElement(), "body"), "file_name", name);
        return answer;
    }

    private Document receipt(Element head, Element body) {
        String accNo = Xml.text(body, "acno");
        String date = Xml.text(body, "tr_acdt");
        String serialNo = Xml.text(body, "host_serial_no");
        Path found = null;
        String[] receipt = {serialNo, "", "", ""};
        try {
            for (Path file : folder.files(accNo, LocalDate.parse(date, ReceiptFolder.DAY))) {
                if (receipt(file)[0].equals(serialNo)) {
                    found = file;
                    receipt = receipt(file);
                }
            }
        } catch (RuntimeException e) {
            found = null;
        }
        Document answer = answer(head, found == null ? FAILURE : SUCCESS);
        Element answerBody = Xml.child(answer.getDocumentElement(), "body");
        boolean credit = "C".equals(receipt[2]);
        Xml.add(answerBody, "pay_acno", credit ? receipt[3] : accNo);
        Xml.add(answerBody, "tr_acdt", date);
        Xml.add(answerBody, "host_serial_no", serialNo);
        Xml.add(answerBody, "rcv_acno", credit ? accNo : receipt[3]);
        Xml.add(answerBody, "amt", receipt[1]);
        Xml.add(answerBody, "crdr_flag", receipt[2]);
        Xml.add(answerBody, "ReportFileFlag", found == null ? "0" : "1");
        Xml.add(answerBody, "ErrInfo", found == null ? "流水[" + serialNo + "]不存在" : "");
        String name = "";
        if (found != null) {
            name = "416B3012_" + accNo + "_" + date + "_" + serialNo + ".pdf";
            folder.drop("", name, found);
        }
        Xml.add(answerBody, "ReportFileName", name);
        return answer;
    }

    /** host_serial_no, amt, D|C, the other account ("" when absent) from the file's name. */
    private static String[] receipt(Path file) {
        return ReceiptFolder.fields(file, "0.00", "D", "");
    }

    private static Document answer(Element requestHead, String succFlag) {
        Document document = Xml.document("ap");
        Element head = Xml.add(document.getDocumentElement(), "head", null);
        Xml.add(head, "tr_code", Xml.text(requestHead, "tr_code"));
        Xml.add(head, "req_no", Xml.text(requestHead, "req_no"));
        Xml.add(head, "succ_flag", succFlag);
        Xml.add(document.getDocumentElement(), "body", null);
        return document;
    }
}
