/** Stand-in for a bank's SFTP server (receipt_achieve_way "sftp"): Apache MINA SSHD serving a local folder. */
package stubs.banks.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An SFTP server on 127.0.0.1 whose file system root ("/") is the given folder; it accepts one user with its password.
 * The host key is generated in memory on start.
 */
public class FolderSftpServer implements AutoCloseable {

    private final SshServer server;

    private FolderSftpServer(SshServer server) {
        this.server = server;
    }

    /** Starts the server on the port (0 = any free port); {@link #getPort()} tells the port taken. */
    public static FolderSftpServer start(Path folder, String user, String password, int port) {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder.toAbsolutePath()));
        try {
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new FolderSftpServer(server);
    }

    public int getPort() {
        return server.getPort();
    }

    /** {@code FolderSftpServer <port> <folder> <user> <password>}: serves the folder until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 4, "FolderSftpServer <port> <folder> <user> <password>");
        FolderSftpServer server = start(Paths.get(args[1]), args[2], args[3], Integer.parseInt(args[0]));
        StandInMain.serve("SFTP on 127.0.0.1:" + server.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    @Override
    public void close() {
        try {
            server.stop(true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
