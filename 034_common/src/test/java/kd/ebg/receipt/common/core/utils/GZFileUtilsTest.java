/*
 * Tests unzipping a receipt package into a folder. One test builds an archive with a top-level
 * file, an explicit directory entry and a file nested under it, then checks the bytes after
 * extraction. The other builds an archive whose only entry climbs out with "../" and checks that
 * extraction reports failure and writes nothing beside the target.
 */
package kd.ebg.receipt.common.core.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GZFileUtilsTest {

    @TempDir
    Path dir;

    @Test
    void unzipsEveryEntryOfAReceiptPackage() throws IOException {
        Path zip = dir.resolve("receipts.zip");
        byte[] pdf = "%PDF-1.4 receipt 1".getBytes(StandardCharsets.UTF_8);
        byte[] ofd = "ofd receipt 2".getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            put(out, "6228480012345678901_20240105_001.pdf", pdf);
            // An explicit directory entry placed before its file, so the unzip must accept
            // directory entries and still recreate the nested path under the target.
            out.putNextEntry(new ZipEntry("more/"));
            out.closeEntry();
            put(out, "more/6228480012345678901_20240105_002.ofd", ofd);
        }
        // The target folder does not exist yet, so unZipFiles has to create it, including the
        // "more" subfolder.
        Path target = dir.resolve("out");

        assertTrue(GZFileUtils.unZipFiles(zip.toString(), target.toString()));
        assertArrayEquals(pdf, Files.readAllBytes(target.resolve("6228480012345678901_20240105_001.pdf")));
        assertArrayEquals(ofd, Files.readAllBytes(target.resolve("more/6228480012345678901_20240105_002.ofd")));
    }

    @Test
    void refusesAnEntryThatLeavesTheTargetFolder() throws IOException {
        Path zip = dir.resolve("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            put(out, "../escaped.pdf", new byte[]{1, 2, 3});
        }

        // Failure is signalled by a false return rather than an exception.
        assertFalse(GZFileUtils.unZipFiles(zip.toString(), dir.resolve("out").toString()));
        // Resolved against "out", "../escaped.pdf" would land at dir/escaped.pdf, which is why the
        // parent folder is the one checked.
        assertFalse(Files.exists(dir.resolve("escaped.pdf")));
    }

    private static void put(ZipOutputStream out, String name, byte[] content) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(content);
        out.closeEntry();
    }
}
