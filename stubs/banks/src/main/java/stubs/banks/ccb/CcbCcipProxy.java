/**
 * Stand-in for the CCB_CCIP bank's "EBG proxy" file port (007_receipt): answers the receipt file request with the file's
 * bytes as hex text, from a folder of receipt files.
 */
package stubs.banks.ccb;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;

/**
 * {@code POST} (any path) of UTF-8 XML {@code <TX>...<TX_CODE>FILE_DOWNLOAD</TX_CODE><TX_INFO><FILE_NAME>name</FILE_NAME>
 * </TX_INFO></TX>}: the answer is the upper-case hex text of the receipt file of that name found anywhere in the
 * {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/<name>}); an empty body when there is none or the request is
 * not a file request.
 */
public class CcbCcipProxy implements AutoCloseable {

    private final ReceiptFolder folder;
    private StandInHttpServer server;

    private CcbCcipProxy(ReceiptFolder folder) {
        this.folder = folder;
    }

    /** Starts the file port on 127.0.0.1 at the port (0 = any free port) over the folder. */
    public static CcbCcipProxy start(int port, Path folder) {
        CcbCcipProxy proxy = new CcbCcipProxy(new ReceiptFolder(folder));
        proxy.server = StandInHttpServer.start(port, Map.of("/", proxy::handle));
        return proxy;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code CcbCcipProxy <port> <folder>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "CcbCcipProxy <port> <folder>");
        CcbCcipProxy proxy = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        StandInMain.serve("CCB_CCIP file port stand-in on 127.0.0.1:" + proxy.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(StandInHttpServer.body(exchange), StandardCharsets.UTF_8);
        byte[] answer = new byte[0];
        if ("FILE_DOWNLOAD".equals(Xml.tag(request, "TX_CODE"))) {
            Optional<Path> file = find(Xml.tag(request, "FILE_NAME"));
            if (file.isPresent()) {
                answer = HexFormat.of().withUpperCase().formatHex(Files.readAllBytes(file.get())).getBytes(StandardCharsets.US_ASCII);
            }
        }
        StandInHttpServer.answer(exchange, 200, "text/plain;charset=UTF-8", answer);
    }

    private Optional<Path> find(String fileName) {
        if (fileName.isEmpty() || !Files.isDirectory(folder.getRoot())) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.walk(folder.getRoot(), 3)) {
            return files.filter(Files::isRegularFile).filter(f -> f.getFileName().toString().equals(fileName)).findFirst();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
