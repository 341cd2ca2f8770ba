/**
 * Stand-in for the NBCB_DC bank's direct-link front end (021_dc): answers the account receipt query srv193, the receipt
 * order query srv194 and the HTTP GET of the receipt zip from a folder of receipt files.
 */
package stubs.banks.nbcb;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInMain;
import stubs.banks.common.StandInTcpServer;
import stubs.banks.common.Xml;
import stubs.banks.common.Zip;

/**
 * A plain HTTP/1.1 server on 127.0.0.1 (it also takes the request line {@code POST directlink/httpAccess}, without a
 * leading slash, that the bank code sends); one request per connection, closed after the answer.
 * <ul>
 * <li>{@code POST} (any path), UTF-8 XML {@code NBCBEBankData{serviceId, opReq{serialNo, ReqParam}}}; answers
 * {@code NBCBEBankData{retCode, errorMsg, opRep{opResult}}}, retCode 0000 for success:
 * <ul>
 * <li>srv193_accountReceiptQuery (ZHHA, CXRQ yyyyMMdd): records a receipt order for the account and date under a new
 * JYXH and under the request's serialNo, answers {@code opResult{YDDM=0000, SBYY, JYXH}};</li>
 * <li>srv194_queryReceiptOrder (JYXH): {@code opResult{ZLZT=1, WJDZ=receipt/<JYXH>.zip}} for a recorded order;</li>
 * </ul></li>
 * <li>{@code GET /receipt/<JYXH>.zip}: a zip of the order's receipt files plus {@code receipt.txt} (UTF-8, a line per
 * file, fields separated by {@code @\|}: 0 line number, 1 date, 2 D|C, 3 amount, 4 counterparty account, 5 currency,
 * 6 account, 10 receipt number, 11 file name in the zip).</li>
 * </ul>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<ZHHA>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <receipt number>_<amount>_<D|C>[_<counterparty account>].pdf}, e.g. {@code 8800123_100.00_D.pdf}.
 * An account the folder does not hold or an unknown JYXH is answered with an error code and message.
 */
public class NbcbDcFrontEnd implements AutoCloseable {

    public static final String SUCCESS = "0000";
    public static final String ERR_ACCOUNT = "E1002";
    public static final String ERR_ORDER = "E1003";
    public static final String ERR_REQUEST = "E1009";
    public static final String SEPARATOR = "@\\|";

    private final ReceiptFolder folder;
    private final Map<String, Object[]> orders = new ConcurrentHashMap<>();
    private final AtomicLong nextOrder = new AtomicLong(1);
    private StandInTcpServer server;

    private NbcbDcFrontEnd(ReceiptFolder folder) {
        this.folder = folder;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder. */
    public static NbcbDcFrontEnd start(int port, Path folder) {
        NbcbDcFrontEnd frontEnd = new NbcbDcFrontEnd(new ReceiptFolder(folder));
        frontEnd.server = StandInTcpServer.start(port, "nbcb-stand-in", frontEnd::serve);
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code NbcbDcFrontEnd <port> <folder>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "NbcbDcFrontEnd <port> <folder>");
        NbcbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        StandInMain.serve("NBCB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    private void serve(InputStream socketIn, OutputStream out) throws IOException {
        InputStream in = new BufferedInputStream(socketIn);
        String[] requestLine = line(in).split(" ");
        // Only Content-Length sizes the body. A chunked body, which HTTP/1.1 allows, is not
        // decoded, and a request without that header is read as having an empty body.
        int length = 0;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = in.readNBytes(length);
        // Only GET is told apart. Every other method, HEAD included, is answered as a POST, with
        // an XML body.
        if ("GET".equals(requestLine[0])) {
            byte[] zip = zip(requestLine[1]);
            write(out, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
        } else {
            write(out, 200, "text/xml;charset=UTF-8", answer(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(byte[] body) {
        try {
            Element request = Xml.parse(body);
            String serviceId = Xml.text(request, "serviceId");
            Element opReq = Xml.child(request, "opReq");
            Element param = Xml.child(opReq, "ReqParam");
            if ("srv193_accountReceiptQuery".equals(serviceId)) {
                String accNo = Xml.text(param, "ZHHA");
                if (!folder.hasAccount(accNo)) {
                    return reply(ERR_ACCOUNT, "账号[" + accNo + "]不存在", "");
                }
                Object[] order = {accNo, LocalDate.parse(Xml.text(param, "CXRQ"), ReceiptFolder.DAY)};
                String jyxh = String.format("%016d", nextOrder.getAndIncrement());
                orders.put(jyxh, order);
                orders.put(Xml.text(opReq, "serialNo"), order);
                return reply(SUCCESS, "", "<YDDM>0000</YDDM><SBYY></SBYY><JYXH>" + jyxh + "</JYXH>");
            }
            if ("srv194_queryReceiptOrder".equals(serviceId)) {
                String jyxh = Xml.text(param, "JYXH");
                if (!orders.containsKey(jyxh)) {
                    return reply(ERR_ORDER, "交易序号[" + jyxh + "]不存在", "");
                }
                return reply(SUCCESS, "", "<ZLZT>1</ZLZT><WJDZ>receipt/" + Xml.esc(jyxh) + ".zip</WJDZ>");
            }
            return reply(ERR_REQUEST, "不支持的服务[" + serviceId + "]", "");
        } catch (Exception e) {
            return reply(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "");
        }
    }

    /** The zip of the order named by the path {@code /receipt/<JYXH>.zip}; null when there is no such order. */
    private byte[] zip(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Object[] order = name.endsWith(".zip") ? orders.get(name.substring(0, name.length() - 4)) : null;
        if (order == null) {
            return null;
        }
        String accNo = (String) order[0];
        LocalDate date = (LocalDate) order[1];
        Map<String, byte[]> entries = new LinkedHashMap<>();
        StringBuilder summary = new StringBuilder();
        int no = 0;
        for (Path file : folder.files(accNo, date)) {
            String fileName = file.getFileName().toString();
            String[] parts = ReceiptFolder.fields(file, "0.00", "D", "");
            String[] fields = {String.valueOf(++no), ReceiptFolder.DAY.format(date), parts[2], parts[1], parts[3], "CNY", accNo,
                    "", "", "", parts[0], fileName};
            summary.append(String.join(SEPARATOR, fields)).append('\n');
            entries.put(fileName, folder.read(accNo, date, fileName));
        }
        entries.put("receipt.txt", summary.toString().getBytes(StandardCharsets.UTF_8));
        return Zip.of(entries);
    }

    private static String reply(String retCode, String errorMsg, String opResult) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NBCBEBankData><retCode>" + retCode + "</retCode><errorMsg>"
                + Xml.esc(errorMsg) + "</errorMsg><opRep><opResult>" + opResult + "</opResult></opRep></NBCBEBankData>";
    }

    private static void write(OutputStream out, int code, String contentType, byte[] body) throws IOException {
        // Every code but 200 gets the reason phrase "Not Found". Only 200 and 404 are sent here.
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** One header line (ISO-8859-1) without its line end; "" at the end of the headers or the stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
