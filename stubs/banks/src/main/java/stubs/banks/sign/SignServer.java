/**
 * Stand-in for the enterprise signing client that BOSH_DC (004_dc) and CABC_DC (005_dc) call over TCP before every
 * signed bank request (message msg_id 1005, GBK): it "signs" the text it is given.
 */
package stubs.banks.sign;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Base64;

import stubs.banks.common.MessageFrames;
import stubs.banks.common.StandInMain;
import stubs.banks.common.StandInTcpServer;

/**
 * Listens on 127.0.0.1; each connection carries one request and gets one answer, then the connection is closed.
 * <ul>
 * <li>Request: {@code <msg><msg_head>...<msg_id>1005</msg_id>...</msg_head><msg_body>[<origin_data_len>n</origin_data_len>]
 * <origin_data>text or CDATA</origin_data></msg_body></msg>} in GBK, not framed: it ends with {@code </msg>}.</li>
 * <li>Answer, one line in GBK: {@code <msg><msg_head>..</msg_head><msg_body><signed_data>S</signed_data></msg_body></msg>};
 * or {@code <msg_body><error_no>n</error_no></msg_body>} when the request is not a 1005 request or origin_data_len is
 * not the byte length of origin_data.</li>
 * </ul>
 * S is an attached signature without cryptography: the Base64 of the GBK bytes of the signed text, so that a bank
 * stand-in can read the signed text back ({@link #signedText}).
 */
public class SignServer implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String ERR_REQUEST = "1001";
    public static final String ERR_LENGTH = "1002";

    private final StandInTcpServer server;

    private SignServer(StandInTcpServer server) {
        this.server = server;
    }

    /** Starts the signing service on the port (0 = any free port). */
    public static SignServer start(int port) {
        return new SignServer(StandInTcpServer.start(port, "sign-stand-in", SignServer::serve));
    }

    public int getPort() {
        return server.getPort();
    }

    /** The signed_data value of a text: its attached signature. */
    public static String sign(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(GBK));
    }

    /** The text a signed_data value carries. */
    public static String signedText(String signedData) {
        return new String(Base64.getDecoder().decode(signedData.trim()), GBK);
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code SignServer <port>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        SignServer server = start(StandInMain.port(args, 0));
        StandInMain.serve("signing stand-in on 127.0.0.1:" + server.getPort());
    }

    /** The request is not framed: it runs up to its closing {@code </msg>}. */
    private static void serve(InputStream in, OutputStream out) throws IOException {
        String request = new String(MessageFrames.readThrough(in, new byte[0], "</msg>".getBytes(GBK)), GBK);
        out.write((answer(request) + "\n").getBytes(GBK));
    }

    static String answer(String request) {
        String origin = between(request, "<origin_data>", "</origin_data>");
        if (!"1005".equals(between(request, "<msg_id>", "</msg_id>")) || origin == null) {
            return reply("<error_no>" + ERR_REQUEST + "</error_no>");
        }
        if (origin.startsWith("<![CDATA[") && origin.endsWith("]]>")) {
            origin = origin.substring("<![CDATA[".length(), origin.length() - "]]>".length());
        }
        String length = between(request, "<origin_data_len>", "</origin_data_len>");
        if (length != null && !length.trim().equals(String.valueOf(origin.getBytes(GBK).length))) {
            return reply("<error_no>" + ERR_LENGTH + "</error_no>");
        }
        return reply("<signed_data>" + sign(origin) + "</signed_data>");
    }

    private static String reply(String body) {
        return "<?xml version=\"1.0\" encoding=\"gb2312\"?><msg><msg_head><msg_type>0</msg_type><msg_id>1005</msg_id>"
                + "<msg_sn>0</msg_sn><version>1</version></msg_head><msg_body>" + body + "</msg_body></msg>";
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        int to = from < 0 ? -1 : text.lastIndexOf(end);
        return from < 0 || to < from ? null : text.substring(from + start.length(), to);
    }
}
