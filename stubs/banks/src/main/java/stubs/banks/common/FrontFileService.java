/**
 * Stand-in for the front-end machine's file service (receipt_achieve_way "bank_login"), the HTTP protocol that
 * BankReceiptApiUtil (033) documents, serving a local folder.
 */
package stubs.banks.common;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

/**
 * On 127.0.0.1; {@code dir} is relative to the served folder (empty or "/" = the folder itself):
 * <ul>
 * <li>{@code GET /files?dir=&prefix=}: one line {@code <bytes>\t<name>} per file of the directory (not its
 * subdirectories) whose name starts with the prefix, UTF-8; 404 when the directory does not exist;</li>
 * <li>{@code GET /file?dir=&name=}: the file's bytes; 404 when it does not exist.</li>
 * </ul>
 */
public class FrontFileService implements AutoCloseable {

    private final Path folder;
    private StandInHttpServer server;

    private FrontFileService(Path folder) {
        this.folder = folder;
    }

    /** Starts the service on the port (0 = any free port); {@link #getPort()} tells the port taken. */
    public static FrontFileService start(Path folder, int port) {
        FrontFileService service = new FrontFileService(folder);
        service.server = StandInHttpServer.start(port, Map.of("/files", service::list, "/file", service::file));
        return service;
    }

    public int getPort() {
        return server.getPort();
    }

    /** {@code FrontFileService <port> <folder>}: serves the folder until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "FrontFileService <port> <folder>");
        FrontFileService service = start(Paths.get(args[1]), Integer.parseInt(args[0]));
        StandInMain.serve("front-end file service on http://127.0.0.1:" + service.getPort() + "/ serving "
                + Paths.get(args[1]).toAbsolutePath());
    }

    private void list(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Path dir = dir(query.get("dir"));
        if (!Files.isDirectory(dir)) {
            StandInHttpServer.answer(exchange, 404, null, new byte[0]);
            return;
        }
        String prefix = query.getOrDefault("prefix", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                String name = file.getFileName().toString();
                if (name.startsWith(prefix)) {
                    body.write((Files.size(file) + "\t" + name + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        StandInHttpServer.answer(exchange, 200, "text/plain;charset=UTF-8", body.toByteArray());
    }

    private void file(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Path file = dir(query.get("dir")).resolve(query.getOrDefault("name", ""));
        if (!Files.isRegularFile(file)) {
            StandInHttpServer.answer(exchange, 404, null, new byte[0]);
            return;
        }
        StandInHttpServer.answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private Path dir(String dir) {
        if (dir == null || dir.isEmpty() || "/".equals(dir)) {
            return folder;
        }
        return folder.resolve(dir.startsWith("/") ? dir.substring(1) : dir);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return StandInHttpServer.query(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.close();
    }
}
