/**
 * Stand-in for the NBCB_DC bank's direct-link front end (021_dc): answers the account receipt query srv193, the receipt
 * order query srv194 and the HTTP GET of the receipt zip from a folder of receipt files.
 */
package stubs.banks.nbcb;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.banks.common.ReceiptFolder;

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
    private final ServerSocket serverSocket;
    private final Map<String, Object[]> orders = new ConcurrentHashMap<>();
    private final AtomicLong nextOrder = new AtomicLong(1);

    private NbcbDcFrontEnd(ReceiptFolder folder, ServerSocket serverSocket) {
        this.folder = folder;
        this.serverSocket = serverSocket;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder. */
    public static NbcbDcFrontEnd start(int port, Path folder) {
        try {
            NbcbDcFrontEnd frontEnd = new NbcbDcFrontEnd(new ReceiptFolder(folder),
                    new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
            Thread acceptor = new Thread(frontEnd::accept, "nbcb-stand-in");
            acceptor.setDaemon(true);
            acceptor.start();
            return frontEnd;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /** {@code NbcbDcFrontEnd <port> <folder>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: NbcbDcFrontEnd <port> <folder>");
            System.exit(2);
        }
        NbcbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("NBCB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
        Thread.currentThread().join();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "nbcb-stand-in-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            String[] requestLine = line(in).split(" ");
            int length = 0;
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            if ("GET".equals(requestLine[0])) {
                byte[] zip = zip(requestLine[1]);
                write(out, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
            } else {
                write(out, 200, "text/xml;charset=UTF-8", answer(body).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // the client sees the connection closed
        }
    }

    private String answer(byte[] body) {
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body))
                    .getDocumentElement();
            String serviceId = text(request, "serviceId");
            Element opReq = child(request, "opReq");
            Element param = child(opReq, "ReqParam");
            if ("srv193_accountReceiptQuery".equals(serviceId)) {
                String accNo = text(param, "ZHHA");
                if (!folder.hasAccount(accNo)) {
                    return reply(ERR_ACCOUNT, "账号[" + accNo + "]不存在", "");
                }
                Object[] order = {accNo, LocalDate.parse(text(param, "CXRQ"), ReceiptFolder.DAY)};
                String jyxh = String.format("%016d", nextOrder.getAndIncrement());
                orders.put(jyxh, order);
                orders.put(text(opReq, "serialNo"), order);
                return reply(SUCCESS, "", "<YDDM>0000</YDDM><SBYY></SBYY><JYXH>" + jyxh + "</JYXH>");
            }
            if ("srv194_queryReceiptOrder".equals(serviceId)) {
                String jyxh = text(param, "JYXH");
                if (!orders.containsKey(jyxh)) {
                    return reply(ERR_ORDER, "交易序号[" + jyxh + "]不存在", "");
                }
                return reply(SUCCESS, "", "<ZLZT>1</ZLZT><WJDZ>receipt/" + esc(jyxh) + ".zip</WJDZ>");
            }
            return reply(ERR_REQUEST, "不支持的服务[" + serviceId + "]", "");
        } catch (Exception e) {
            return reply(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "");
        }
    }

    /** The zip of the order named by the path {@code /receipt/<JYXH>.zip}; null when there is no such order. */
    private byte[] zip(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Object[] order = name.endsWith(".zip") ? orders.get(name.substring(0, name.length() - 4)) : null;
        if (order == null) {
            return null;
        }
        String accNo = (String) order[0];
        LocalDate date = (LocalDate) order[1];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder summary = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            int no = 0;
            for (Path file : folder.files(accNo, date)) {
                String fileName = file.getFileName().toString();
                int dot = fileName.lastIndexOf('.');
                String[] parts = (dot > 0 ? fileName.substring(0, dot) : fileName).split("_");
                String[] fields = {String.valueOf(++no), ReceiptFolder.DAY.format(date), parts.length > 2 ? parts[2] : "D",
                        parts.length > 1 ? parts[1] : "0.00", parts.length > 3 ? parts[3] : "", "CNY", accNo, "", "", "",
                        parts[0], fileName};
                summary.append(String.join(SEPARATOR, fields)).append('\n');
                zip.putNextEntry(new ZipEntry(fileName));
                zip.write(folder.read(accNo, date, fileName));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("receipt.txt"));
            zip.write(summary.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String reply(String retCode, String errorMsg, String opResult) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NBCBEBankData><retCode>" + retCode + "</retCode><errorMsg>"
                + esc(errorMsg) + "</errorMsg><opRep><opResult>" + opResult + "</opResult></opRep></NBCBEBankData>";
    }

    private static void write(OutputStream out, int code, String contentType, byte[] body) throws IOException {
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

    private static Element child(Element parent, String name) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? "" : element.getTextContent().trim();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
