/** Stand-in plumbing for the banks' zip files: the zips the bank stand-ins pack from receipt files. */
package stubs.banks.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packs entries (name to bytes, in the map's order), or files under the names given them, into a zip. */
public final class Zip {

    private Zip() {
    }

    /** The zip of the entries. */
    public static byte[] of(Map<String, byte[]> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** The zip of the files (in the list's order), each under the entry name the function gives it. */
    public static byte[] of(List<Path> files, Function<Path, String> entryName) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Path file : files) {
            entries.put(entryName.apply(file), ReceiptFolder.read(file));
        }
        return of(entries);
    }
}
