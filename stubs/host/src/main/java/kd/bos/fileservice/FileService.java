/** Stand-in for the host platform's attachment file service: keeps uploaded files in a folder (system property ebg.fileservice.dir, default user.dir/fileservice) under the path the uploader gives. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A path is '/'-separated and relative to the service's root; an existing file at the path is replaced. The answer is
 * the stored path, which is how the service names the file afterwards.
 */
public class FileService {

    public static String upload(String path, InputStream in) {
        Path root = Paths.get(System.getProperty("ebg.fileservice.dir", System.getProperty("user.dir") + "/fileservice"))
                .toAbsolutePath().normalize();
        Path target = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!target.startsWith(root) || target.equals(root)) {
            throw new IllegalArgumentException("illegal file service path: " + path);
        }
        try {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "/" + root.relativize(target).toString().replace('\\', '/');
    }
}
