/**
 * Stand-in for the CABC_DC bank's enterprise API server (005_dc): the signed receipt address query ReceiptURLQry and
 * the download of the receipt zip it points to, answered from a folder of receipt files.
 */
package stubs.banks.cabc;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;
import stubs.banks.common.Zip;
import stubs.banks.sign.SignServer;

/**
 * HTTP on 127.0.0.1, GBK:
 * <ul>
 * <li>{@code POST /yqbank/APIReqServlet}: a fixed head (serial number, the operation name zero-padded to 25, the
 * 8-digit length of the XML) and {@code BankData{Sign{SignedData, PubKey}, opReq{opname ReceiptURLQry, cstNo, userNo,
 * serialNo, userId, reqTime, ReqParam{accountNo, qryDate}}}}. SignedData must be the signature of that opReq (layout
 * and reqTime aside) made by the signing stand-in {@link SignServer}, verified with its public key. Answer {@code BankData/opRep{hostReturnCode 00000000, hostErrorMessage,
 * RepParam/downloadURL}}, downloadURL = Base64 of the GBK bytes of
 * {@code http://127.0.0.1:<port>/yqbank/download/<accountNo>_<qryDate>.zip}.</li>
 * <li>{@code GET|POST /yqbank/download/<accNo>_<yyyyMMdd>.zip}: a zip of the receipt files of
 * {@code <folder>/<accNo>/<yyyyMMdd>/}, named {@code <serial>_<anything>.pdf}.</li>
 * </ul>
 * A customer number other than the one the stand-in was started with, a bad signature, an account without receipts
 * that day are answered with an error code.
 */
public class CabcDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = SignServer.GBK;
    public static final String QUERY_URI = "/yqbank/APIReqServlet";
    public static final String DOWNLOAD_URI = "/yqbank/download/";
    public static final String SUCCESS = "00000000";
    public static final String ERR_CUSTOMER = "EBC00001";
    public static final String ERR_SIGN = "EBC00002";
    public static final String ERR_NO_DATA = "EBC00003";
    public static final String ERR_REQUEST = "EBC00009";

    private final ReceiptFolder folder;
    private final String cstNo;
    private final PublicKey signKey;
    private StandInHttpServer server;

    private CabcDcFrontEnd(ReceiptFolder folder, String cstNo, PublicKey signKey) {
        this.folder = folder;
        this.cstNo = cstNo;
        this.signKey = signKey;
    }

    /**
     * Starts the server on the port (0 = any free port) over the folder; cstNo is the customer it serves (null = any);
     * signKey is the signing client's public key ({@link SignServer#getPublicKey()}).
     */
    public static CabcDcFrontEnd start(int port, Path folder, String cstNo, PublicKey signKey) {
        CabcDcFrontEnd frontEnd = new CabcDcFrontEnd(new ReceiptFolder(folder), cstNo, signKey);
        frontEnd.server = StandInHttpServer.start(port, Map.of(QUERY_URI, frontEnd::query, DOWNLOAD_URI, frontEnd::download));
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code CabcDcFrontEnd <port> <signPort> <folder> [cstNo]}: runs the server and the signing stand-in until stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 3, "CabcDcFrontEnd <port> <signPort> <folder> [cstNo]");
        SignServer sign = SignServer.start(Integer.parseInt(args[1]));
        CabcDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[2]), StandInMain.arg(args, 3), sign.getPublicKey());
        StandInMain.serve("CABC_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + QUERY_URI + ", signing on port " + sign.getPort()
                + ", serving " + Paths.get(args[2]).toAbsolutePath());
    }

    private void query(HttpExchange exchange) throws IOException {
        String body = new String(StandInHttpServer.body(exchange), GBK);
        String answer;
        try {
            int start = body.indexOf('<');
            String xml = body.substring(start);
            String head = body.substring(0, start);
            if (head.length() < 33 || !head.substring(head.length() - 33, head.length() - 8).equals("000000000000ReceiptURLQry")
                    || Integer.parseInt(head.substring(head.length() - 8)) != xml.getBytes(StandardCharsets.UTF_8).length) {
                answer = result(ERR_REQUEST, "报文头错误", null);
            } else {
                answer = receiptUrl(xml);
            }
        } catch (Exception e) {
            answer = result(ERR_REQUEST, "报文格式错误：" + e.getMessage(), null);
        }
        StandInHttpServer.answer(exchange, 200, "text/xml;charset=GBK", answer.getBytes(GBK));
    }

    private String receiptUrl(String xml) throws Exception {
        Element root = Xml.parse(xml.getBytes(GBK));
        String signed = SignServer.signedText(Xml.requiredText(Xml.required(root, "Sign"), "SignedData"), signKey);
        int opReqStart = xml.indexOf("<opReq>");
        int opReqEnd = xml.indexOf("</opReq>");
        if (signed == null || opReqStart < 0 || opReqEnd < 0
                || !comparableOpReq(signed.trim()).equals(comparableOpReq(xml.substring(opReqStart, opReqEnd + "</opReq>".length())))) {
            return result(ERR_SIGN, "验签失败", null);
        }
        Element opReq = Xml.required(root, "opReq");
        if (cstNo != null && !cstNo.equals(Xml.requiredText(opReq, "cstNo"))) {
            return result(ERR_CUSTOMER, "客户号[" + Xml.requiredText(opReq, "cstNo") + "]不存在", null);
        }
        Element param = Xml.required(opReq, "ReqParam");
        String accNo = Xml.requiredText(param, "accountNo");
        String day = Xml.requiredText(param, "qryDate");
        if (folder.files(accNo, LocalDate.parse(day, ReceiptFolder.DAY)).isEmpty()) {
            return result(ERR_NO_DATA, "账号[" + accNo + "]" + day + "无电子回单", null);
        }
        String url = "http://127.0.0.1:" + getPort() + DOWNLOAD_URI + accNo + "_" + day + ".zip";
        return result(SUCCESS, "交易成功", Base64.getEncoder().encodeToString(url.getBytes(GBK)));
    }

    private void download(HttpExchange exchange) throws IOException {
        StandInHttpServer.body(exchange);
        String name = exchange.getRequestURI().getPath().substring(DOWNLOAD_URI.length());
        int sep = name.lastIndexOf('_');
        List<Path> files = null;
        if (sep > 0 && name.endsWith(".zip") && !name.contains("/")) {
            try {
                files = folder.files(name.substring(0, sep), LocalDate.parse(name.substring(sep + 1, name.length() - 4), ReceiptFolder.DAY));
            } catch (RuntimeException e) {
                files = null;
            }
        }
        if (files == null || files.isEmpty()) {
            StandInHttpServer.answer(exchange, 404, null, new byte[0]);
            return;
        }
        StandInHttpServer.answer(exchange, 200, "application/zip", Zip.of(files, file -> file.getFileName().toString()));
    }

    /** The opReq as compared with the signed one: layout between tags aside. */
    private static String comparableOpReq(String opReq) {
        return opReq.trim().replaceAll(">\\s+<", "><");
    }

    private static String result(String code, String message, String downloadUrl) {
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><BankData><opRep><hostReturnCode>" + code + "</hostReturnCode><hostErrorMessage>"
                + Xml.esc(message) + "</hostErrorMessage><RepParam><downloadURL>"
                + (downloadUrl == null ? "" : downloadUrl) + "</downloadURL></RepParam></opRep></BankData>";
    }
}
