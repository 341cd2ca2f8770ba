package kd.ebg.receipt.example;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * The ZooKeeper the host platform provides to the program (system property {@code configUrl}, read by the program's
 * ClusterManager for its distributed semaphores and nodes): when none is configured, a single ZooKeeper server is run
 * in this process on 127.0.0.1 (a free port, data in a temporary folder) and {@code configUrl} points at it.
 */
public final class LocalZooKeeper {

    private static ServerCnxnFactory factory;

    private LocalZooKeeper() {
    }

    /** Starts the local server unless {@code configUrl} is already set (or the server already runs). */
    public static synchronized void startIfNotConfigured() {
        // Repeated calls are no-ops, and a configUrl set by the caller always wins; synchronized
        // keeps concurrent callers from starting two servers.
        if (factory != null || System.getProperty("configUrl") != null) {
            return;
        }
        try {
            File dir = Files.createTempDirectory("ebg-zookeeper").toFile();
            // The same temporary folder holds both snapshots and the transaction log; the tick
            // time is 2000 ms.
            ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
            // Port 0 lets the system pick a free port; at most 100 client connections.
            ServerCnxnFactory cnxnFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
            cnxnFactory.startup(server);
            // Set only after startup succeeds, so a failed start can be tried again, and configUrl
            // never names a server that is not running.
            factory = cnxnFactory;
            System.setProperty("configUrl", "127.0.0.1:" + cnxnFactory.getLocalPort());
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the local ZooKeeper: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
