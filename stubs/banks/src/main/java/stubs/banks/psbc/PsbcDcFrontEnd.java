/**
 * Stand-in for the PSBC_DC bank's front end (023_dc): a TCP server answering the requests 2108 (the enterprise serial
 * numbers of an account's transactions) and 2064 (the receipt file of one of them) from a folder of receipt files, and
 * dropping the files it names into that folder's root, where SFTP and the front-end file service serve them.
 */
package stubs.banks.psbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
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
 * Framing, both ways: a 10-character head, the GBK byte length of the XML (5 digits), a further-frame flag ("0") and
 * the message type ("0000"), then the XML (GBK, with declaration) with root {@code root{Head{OpName, ..., OpRetCode,
 * OpRetMsg}, Param{...}}}; one request per connection, closed after the answer. OpRetCode 00 is success.
 * <ul>
 * <li>2108 (Param Query_Account, Begin_Date..End_Date): one {@code Param/RecordSet{EnterpriseID, Tx_Date, Tx_Amount,
 * Dc_Flag, Opp_Account}} per receipt of the account in the date range.</li>
 * <li>2064 (Param Tx_Date, EnterpriseID): writes the receipt as {@code 2064_<Tx_Date>_<EnterpriseID>.pdf} and answers
 * {@code Param/File_name}.</li>
 * </ul>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <EnterpriseID>_<Amount>_<D|C>[_<OppAccNo>].pdf}, e.g. {@code 5500123_150.00_D_6222001.pdf}; an
 * EnterpriseID is unique among the receipts of a day. A merch_id other than the one the stand-in was started with
 * (null = any) is answered with an error.
 */
public class PsbcDcFrontEnd implements AutoCloseable {

    public static final String SUCCESS = "00";
    public static final String ERR_MERCHANT = "E1";
    public static final String ERR_RECEIPT = "E2";
    public static final String ERR_REQUEST = "E9";

    private static final Charset GBK = Charset.forName("GBK");
    private static final int HEAD = 10;

    private final ReceiptFolder folder;
    private final String merchId;
    private StandInTcpServer server;

    private PsbcDcFrontEnd(ReceiptFolder folder, String merchId) {
        this.folder = folder;
        this.merchId = merchId;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder; merchId null = any. */
    public static PsbcDcFrontEnd start(int port, Path folder, String merchId) {
        PsbcDcFrontEnd frontEnd = new PsbcDcFrontEnd(new ReceiptFolder(folder), merchId);
        frontEnd.server = StandInTcpServer.start(port, "psbc-dc-stand-in", frontEnd::serve);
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
     * {@code PsbcDcFrontEnd <port> <folder> [sftpPort] [filePort] [merchId]}: runs the stand-in, the folder's SFTP
     * server (user receipt, password receipt) and its front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "PsbcDcFrontEnd <port> <folder> [sftpPort] [filePort] [merchId]");
        Path folder = Paths.get(args[1]);
        PsbcDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), folder, StandInMain.arg(args, 4));
        FolderSftpServer sftp = FolderSftpServer.start(folder, "receipt", "receipt", StandInMain.port(args, 2));
        FrontFileService files = FrontFileService.start(folder, StandInMain.port(args, 3));
        StandInMain.serve("PSBC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", SFTP on " + sftp.getPort()
                + ", file service on " + files.getPort() + ", serving " + folder.toAbsolutePath());
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        byte[] body = Xml.toBytes(answer(MessageFrames.readLengthPrefixed(in, HEAD, 5)), "GBK", true);
        out.write(String.format("%05d00000", body.length).getBytes(GBK));
        out.write(body);
    }

    private Document answer(byte[] request) {
        Element root;
        try {
            root = Xml.parse(request);
        } catch (Exception e) {
            return answer(null, ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
        Element head = Xml.child(root, "Head");
        Element param = Xml.child(root, "Param");
        String opName = Xml.text(head, "OpName");
        if (merchId != null && !merchId.equals(Xml.text(head, "merch_id"))) {
            return answer(head, ERR_MERCHANT, "集团客户号[" + Xml.text(head, "merch_id") + "]未签约");
        }
        if ("2108".equals(opName)) {
            return records(head, param);
        }
        if ("2064".equals(opName)) {
            return receipt(head, param);
        }
        return answer(head, ERR_REQUEST, "不支持的交易[" + opName + "]");
    }

    private Document records(Element head, Element param) {
        String accNo = Xml.text(param, "Query_Account");
        Document answer = answer(head, SUCCESS, "交易成功");
        Element answerParam = Xml.child(answer.getDocumentElement(), "Param");
        for (LocalDate day : ReceiptFolder.days(Xml.text(param, "Begin_Date"), Xml.text(param, "End_Date"))) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = ReceiptFolder.fields(file, "0.00", "D", "");
                Element record = Xml.add(answerParam, "RecordSet", null);
                Xml.add(record, "EnterpriseID", receipt[0]);
                Xml.add(record, "Tx_Date", ReceiptFolder.DAY.format(day));
                Xml.add(record, "Tx_Amount", receipt[1]);
                Xml.add(record, "Dc_Flag", receipt[2]);
                Xml.add(record, "Opp_Account", receipt[3]);
            }
        }
        return answer;
    }

    private Document receipt(Element head, Element param) {
        String date = Xml.text(param, "Tx_Date");
        String enterpriseId = Xml.text(param, "EnterpriseID");
        LocalDate day = LocalDate.parse(date, ReceiptFolder.DAY);
        for (String account : folder.accounts()) {
            Path file = folder.find(account, day, enterpriseId);
            if (file != null) {
                String name = "2064_" + date + "_" + enterpriseId + ".pdf";
                folder.drop("", name, file);
                Document answer = answer(head, SUCCESS, "交易成功");
                Xml.add(Xml.child(answer.getDocumentElement(), "Param"), "File_name", name);
                return answer;
            }
        }
        return answer(head, ERR_RECEIPT, "交易日期[" + date + "]企业流水[" + enterpriseId + "]的回单不存在");
    }

    private static Document answer(Element requestHead, String code, String message) {
        Document document = Xml.document("root");
        document.setXmlStandalone(true);
        Element head = Xml.add(document.getDocumentElement(), "Head", null);
        Xml.add(head, "OpName", Xml.text(requestHead, "OpName"));
        Xml.add(head, "OpDate", Xml.text(requestHead, "OpDate"));
        Xml.add(head, "OpRetCode", code);
        Xml.add(head, "OpRetMsg", message);
        Xml.add(document.getDocumentElement(), "Param", null);
        return document;
    }
}
