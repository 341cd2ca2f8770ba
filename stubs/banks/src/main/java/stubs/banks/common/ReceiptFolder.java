/** Stand-in for a bank's receipt store: the folder of receipt files that every bank stand-in answers from. */
package stubs.banks.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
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

    /** The accounts the folder holds (the names of its folders), sorted. */
    public List<String> accounts() {
        try (Stream<Path> list = Files.list(root)) {
            List<String> result = new ArrayList<>();
            list.filter(Files::isDirectory).sorted().forEach(account -> result.add(account.getFileName().toString()));
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The dates the folder holds for the account (its {@code yyyyMMdd} folders), sorted. */
    public List<LocalDate> dates(String accNo) {
        try (Stream<Path> list = Files.list(root.resolve(accNo))) {
            List<LocalDate> result = new ArrayList<>();
            list.filter(Files::isDirectory).sorted().forEach(day -> result.add(LocalDate.parse(day.getFileName().toString(), DAY)));
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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

    /**
     * The receipt file of an account and date whose name starts with the receipt number (as the first field of
     * {@link #fields}), or null.
     */
    public Path find(String accNo, LocalDate date, String receiptNo) {
        for (Path file : files(accNo, date)) {
            if (fields(file)[0].equals(receiptNo)) {
                return file;
            }
        }
        return null;
    }

    /** The bytes of a receipt file of an account and date. */
    public byte[] read(String accNo, LocalDate date, String fileName) {
        try {
            return Files.readAllBytes(dir(accNo, date).resolve(fileName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a file into the folder {@code <root>/<dir>} ("" = the root; created when missing), where the bank drops files. */
    public Path drop(String dir, String name, byte[] content) {
        try {
            return Files.write(Files.createDirectories(root.resolve(dir)).resolve(name), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies a receipt file into the folder {@code <root>/<dir>} ("" = the root; created when missing) under the name. */
    public Path drop(String dir, String name, Path file) {
        try {
            return Files.copy(file, Files.createDirectories(root.resolve(dir)).resolve(name), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes files (name to bytes) into the root (created when missing), as a bank pushes them; returns their names. */
    public List<String> dropAll(Map<String, byte[]> files) {
        try {
            Files.createDirectories(root);
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                Files.write(root.resolve(file.getKey()), file.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ArrayList<>(files.keySet());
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

    /** The days from one date to another, both included. */
    public static List<LocalDate> days(LocalDate from, LocalDate to) {
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            days.add(day);
        }
        return days;
    }

    /** The days from one {@code yyyyMMdd} date to another, both included. */
    public static List<LocalDate> days(String from, String to) {
        return days(LocalDate.parse(from, DAY), LocalDate.parse(to, DAY));
    }

    /**
     * The fields a receipt file's name carries: its name without the extension, split at {@code _}; the first field,
     * then one per default, the default where the name has no such field.
     */
    public static String[] fields(Path file, String... defaults) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        String[] fields = new String[defaults.length + 1];
        fields[0] = parts[0];
        for (int i = 1; i < fields.length; i++) {
            fields[i] = parts.length > i ? parts[i] : defaults[i - 1];
        }
        return fields;
    }

    /** A file's bytes. */
    public static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The Base64 of a file's bytes, as the banks send files inside messages. */
    public static String base64(Path file) {
        return Base64.getEncoder().encodeToString(read(file));
    }
}
