/**
 * Stand-in for the enterprise signing client that BOSH_DC (004_dc) and CABC_DC (005_dc) call over TCP before every
 * signed bank request (message msg_id 1005, GBK): it signs the text it is given with its own RSA key pair.
 */
package stubs.banks.sign;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import stubs.banks.common.MessageFrames;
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
 * S is an attached signature ({@link #sign}): the signed text and its SHA256withRSA signature by the RSA key pair the
 * server makes when it starts. Whoever starts the server hands {@link #getPublicKey()} to the bank stand-in, which
 * reads the signed text back with {@link #signedText}, verifying the signature.
 */
public class SignServer implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String ERR_REQUEST = "1001";
    public static final String ERR_LENGTH = "1002";

    private static final String ALGORITHM = "SHA256withRSA";

    private final KeyPair keys;
    private StandInTcpServer server;

    private SignServer(KeyPair keys) {
        this.keys = keys;
    }

    /** Starts the signing service on the port (0 = any free port) with a new key pair. */
    public static SignServer start(int port) {
        SignServer signServer = new SignServer(newKeyPair());
        signServer.server = StandInTcpServer.start(port, "sign-stand-in", signServer::serve);
        return signServer;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The public key of the server's key pair, which verifies what it signs. */
    public PublicKey getPublicKey() {
        return keys.getPublic();
    }

    /** A new RSA key pair (2048 bits). */
    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The attached signature of a text: {@code <Base64 of the text's GBK bytes>.<Base64 of the SHA256withRSA signature
     * of those bytes>}.
     */
    public static String sign(String text, PrivateKey key) {
        try {
            byte[] bytes = text.getBytes(GBK);
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(key);
            signature.update(bytes);
            return Base64.getEncoder().encodeToString(bytes) + "." + Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text an attached signature ({@link #sign}) carries; null when it is not one or the key does not verify it. */
    public static String signedText(String signedData, PublicKey key) {
        try {
            String[] parts = signedData.trim().split("\\.");
            if (parts.length != 2) {
                return null;
            }
            byte[] bytes = Base64.getDecoder().decode(parts[0]);
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(key);
            signature.update(bytes);
            return signature.verify(Base64.getDecoder().decode(parts[1])) ? new String(bytes, GBK) : null;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void close() {
        server.close();
    }

    /** The request is not framed: it runs up to its closing {@code </msg>}. */
    private void serve(InputStream in, OutputStream out) throws IOException {
        String request = new String(MessageFrames.readThrough(in, new byte[0], "</msg>".getBytes(GBK)), GBK);
        out.write((answer(request) + "\n").getBytes(GBK));
    }

    private String answer(String request) {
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
        return reply("<signed_data>" + sign(origin, keys.getPrivate()) + "</signed_data>");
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
