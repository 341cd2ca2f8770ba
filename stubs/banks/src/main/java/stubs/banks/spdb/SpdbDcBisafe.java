/**
 * Stand-in for the SPDB_DC bank's "bisafe" client (024_dc): its signing service (sign and verify) and its file transfer
 * service, which answers the receipt file transactions WJ01 and WJ12 from a folder of receipt files.
 */
package stubs.banks.spdb;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;
import stubs.banks.common.Zip;
import stubs.banks.sign.SignServer;

/**
 * Two HTTP services on 127.0.0.1, GBK. A signature here is an attached signature ({@link SignServer#sign}): the signed
 * text and its SHA256withRSA signature. The stand-in makes two RSA key pairs at start: the enterprise's, with which the
 * signing service signs and the bank checks a request, and the bank's, with which the bank signs an answer and the
 * signing service verifies it.
 * <ul>
 * <li>Signing port, {@code POST} any path: Content-Type {@code INFOSEC_SIGN/1.0} signs the body, answering
 * {@code <html><head><result>0</result><title/></head><body><sign>S</sign></body></html>};
 * {@code INFOSEC_VERIFY_SIGN/1.0} verifies a signature of the bank, answering {@code ...<body><sic>text</sic></body>};
 * result 1 when the body is not one.</li>
 * <li>File port, {@code POST /fileTransfer/}: the body is a 6-character length (counting itself, left-aligned, space
 * padded) and {@code <packet><head><transCode/>...</head><body><signature>S</signature></body></packet>} where S signs
 * {@code <body><acctNo/><queryDate>yyyyMMdd</queryDate>[<recNo/>]</body>}. The answer is a 6-character length, the
 * signature of {@code <body><fileLength/><fileName/><fileStatus/></body>} (fileStatus 0 when there is a file), then the
 * file's bytes (fileStatus 9 and no file when the length is wrong or S is not a signature of the enterprise):
 * <ul>
 * <li>WJ01: {@code <acctNo>_<queryDate>.zip} holding every receipt of the account and day as {@code <acctNo>/<file name>};</li>
 * <li>WJ12: the receipt file whose receipt number (name up to the first {@code _} or {@code .}) is recNo.</li>
 * </ul></li>
 * </ul>
 * {@link #packPushZips} writes the same WJ01 zips into a folder, for the SFTP push channel.
 */
public class SpdbDcBisafe implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String FILE_URI = "/fileTransfer/";

    private final ReceiptFolder folder;
    private final KeyPair enterpriseKeys = SignServer.newKeyPair();
    private final KeyPair bankKeys = SignServer.newKeyPair();
    private StandInHttpServer signServer;
    private StandInHttpServer fileServer;

    private SpdbDcBisafe(ReceiptFolder folder) {
        this.folder = folder;
    }

    /** Starts the signing service and the file transfer service (0 = any free port) over the folder. */
    public static SpdbDcBisafe start(int signPort, int filePort, Path folder) {
        SpdbDcBisafe bisafe = new SpdbDcBisafe(new ReceiptFolder(folder));
        bisafe.signServer = StandInHttpServer.start(signPort, Map.of("/", bisafe::sign));
        bisafe.fileServer = StandInHttpServer.start(filePort, Map.of(FILE_URI, bisafe::fileTransfer));
        return bisafe;
    }

    public int getSignPort() {
        return signServer.getPort();
    }

    public int getFilePort() {
        return fileServer.getPort();
    }

    @Override
    public void close() {
        signServer.close();
        fileServer.close();
    }

    /** {@code SpdbDcBisafe <signPort> <filePort> <folder>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 3, "SpdbDcBisafe <signPort> <filePort> <folder>");
        SpdbDcBisafe bisafe = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]));
        StandInMain.serve("SPDB_DC bisafe stand-in: signing on 127.0.0.1:" + bisafe.getSignPort() + ", file transfer on 127.0.0.1:"
                + bisafe.getFilePort() + FILE_URI + ", serving " + Paths.get(args[2]).toAbsolutePath());
    }

    /** Writes {@code <accNo>_<yyyyMMdd>.zip} for every account and day of the folder into pushDir; returns the names. */
    public static List<String> packPushZips(Path folder, Path pushDir) {
        ReceiptFolder receipts = new ReceiptFolder(folder);
        Map<String, byte[]> zips = new LinkedHashMap<>();
        for (String accNo : receipts.accounts()) {
            for (LocalDate date : receipts.dates(accNo)) {
                zips.put(accNo + "_" + ReceiptFolder.DAY.format(date) + ".zip", zip(receipts, accNo, date));
            }
        }
        return new ReceiptFolder(pushDir).dropAll(zips);
    }

    private void sign(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(StandInHttpServer.body(exchange), GBK);
        String answer;
        if (contentType.startsWith("INFOSEC_VERIFY_SIGN")) {
            String text = SignServer.signedText(body, bankKeys.getPublic());
            answer = text == null ? html("1", "验签失败", "")
                    : html("0", "验签成功", "<sic><![CDATA[" + text + "]]></sic>");
        } else if (contentType.startsWith("INFOSEC_SIGN")) {
            answer = html("0", "签名成功", "<sign>" + SignServer.sign(body, enterpriseKeys.getPrivate()) + "</sign>");
        } else {
            answer = html("1", "不支持的请求类型[" + contentType + "]", "");
        }
        StandInHttpServer.answer(exchange, 200, "text/html;charset=GBK", answer.getBytes(GBK));
    }

    private void fileTransfer(HttpExchange exchange) throws IOException {
        byte[] request = StandInHttpServer.body(exchange);
        String text = new String(request, GBK);
        byte[] file = new byte[0];
        String reply;
        String length = text.length() >= 6 ? text.substring(0, 6).trim() : "";
        String signed = SignServer.signedText(Xml.tag(text, "signature"), enterpriseKeys.getPublic());
        if (!length.equals(String.valueOf(request.length)) || signed == null) {
            reply = reply("", 0, "9");
        } else {
            String accNo = Xml.tag(signed, "acctNo");
            String day = Xml.tag(signed, "queryDate");
            LocalDate date = LocalDate.parse(day, ReceiptFolder.DAY);
            String transCode = Xml.tag(text, "transCode");
            if ("WJ01".equals(transCode) && !folder.files(accNo, date).isEmpty()) {
                file = zip(folder, accNo, date);
                reply = reply(accNo + "_" + day + ".zip", file.length, "0");
            } else if ("WJ12".equals(transCode) && receipt(accNo, date, Xml.tag(signed, "recNo")) != null) {
                Path receipt = receipt(accNo, date, Xml.tag(signed, "recNo"));
                file = ReceiptFolder.read(receipt);
                reply = reply(receipt.getFileName().toString(), file.length, "0");
            } else {
                reply = reply("", 0, "1");
            }
        }
        byte[] signature = SignServer.sign(reply, bankKeys.getPrivate()).getBytes(GBK);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(String.format("%-6d", signature.length + 6).getBytes(GBK));
        answer.write(signature);
        answer.write(file);
        StandInHttpServer.answer(exchange, 200, "application/octet-stream", answer.toByteArray());
    }

    private Path receipt(String accNo, LocalDate date, String recNo) {
        for (Path file : folder.files(accNo, date)) {
            if (file.getFileName().toString().split("[_.]")[0].equals(recNo)) {
                return file;
            }
        }
        return null;
    }

    private static byte[] zip(ReceiptFolder folder, String accNo, LocalDate date) {
        return Zip.of(folder.files(accNo, date), file -> accNo + "/" + file.getFileName());
    }

    private static String reply(String fileName, int fileLength, String fileStatus) {
        return "<body><fileLength>" + fileLength + "</fileLength><fileName>" + fileName + "</fileName><fileStatus>" + fileStatus
                + "</fileStatus></body>";
    }

    private static String html(String result, String title, String body) {
        return "<html><head><result>" + result + "</result><title>" + title + "</title></head><body>" + body + "</body></html>";
    }
}
