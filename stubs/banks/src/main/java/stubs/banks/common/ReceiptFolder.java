/** Stand-in for a bank's receipt store: the folder of receipt files that every bank stand-in answers from. */
package stubs.banks.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The receipt files of an account and date sit in {@code <root>/<accNo>/<yyyyMMdd>/}; a bank stand-in lists them for
 * the bank's list request and returns their bytes for its file request. How a file's name carries the receipt's data
 * (serial number, amount, ...) is up to each bank stand-in.
 */
public class ReceiptFolder {

    public static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    private final Path root;

    public ReceiptFolder(Path root) {
        this.root = root;
    }

    public Path getRoot() {
        return root;
    }

    /** Whether the folder holds the account at all. */
    public boolean hasAccount(String accNo) {
        return Files.isDirectory(root.resolve(accNo));
    }

    /** The folder of an account and date ({@code <root>/<accNo>/<yyyyMMdd>}); it may not exist. */
    public Path dir(String accNo, LocalDate date) {
        return root.resolve(accNo).resolve(DAY.format(date));
    }

    /** The receipt files of an account and date, sorted by name; none when the folder does not exist. */
    public List<Path> files(String accNo, LocalDate date) {
        Path dir = dir(accNo, date);
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return result;
        }
        try (Stream<Path> list = Files.list(dir)) {
            list.filter(Files::isRegularFile).sorted().forEach(result::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    /** The bytes of a receipt file of an account and date. */
    public byte[] read(String accNo, LocalDate date, String fileName) {
        try {
            return Files.readAllBytes(dir(accNo, date).resolve(fileName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a receipt file of an account and date (creating the folders) and returns its path. */
    public Path put(String accNo, LocalDate date, String fileName, byte[] content) {
        try {
            Path dir = Files.createDirectories(dir(accNo, date));
            return Files.write(dir.resolve(fileName), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
