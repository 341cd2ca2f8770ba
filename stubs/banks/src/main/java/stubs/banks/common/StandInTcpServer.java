/** Stand-in plumbing for the banks' TCP front ends: a small socket server on 127.0.0.1 that the bank stand-ins share. */
package stubs.banks.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1 at the caller's port (0 = any free port); each connection carries one request and gets one
 * answer from the bank's {@link Exchange}, then the server ends its side of the connection. A connection that fails
 * (the client went away, the request cannot be read) is closed without an answer.
 */
public class StandInTcpServer implements AutoCloseable {

    /** One connection of the bank's message format: reads the request from in and writes the answer to out. */
    public interface Exchange {
        void serve(InputStream in, OutputStream out) throws IOException;
    }

    private final ServerSocket serverSocket;
    private final Exchange exchange;
    private final ExecutorService executor;

    private StandInTcpServer(ServerSocket serverSocket, Exchange exchange, String name) {
        this.serverSocket = serverSocket;
        this.exchange = exchange;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Starts the server; name names its threads. */
    public static StandInTcpServer start(int port, String name, Exchange exchange) {
        try {
            StandInTcpServer server = new StandInTcpServer(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")),
                    exchange, name);
            server.executor.execute(server::accept);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            exchange.serve(in, out);
            out.flush();
            s.shutdownOutput();
            in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            // the client went away; nothing to answer
        }
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        executor.shutdownNow();
    }
}
