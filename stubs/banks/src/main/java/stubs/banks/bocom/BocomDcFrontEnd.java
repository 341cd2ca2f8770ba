/**
 * Stand-in for the BOCOM_DC bank's daily receipt push (003_dc): the bank sends no messages, it drops one batch zip per
 * customer and day, {@code <customNo>_<yyyyMMdd>.zip}, where SFTP and the front-end file service serve it. This class
 * builds those batches from a folder of receipt files into that folder's root.
 */
package stubs.banks.bocom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;

/**
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <JournalNo>_<SeqNo>_<Amount>_<D|C>[_<OppAccNo>].pdf}, e.g. {@code 2024001_1_150.00_D_6222001.pdf}.
 * <p>
 * The batch {@code <customNo>_<yyyyMMdd>.zip} holds one {@code <accNo>_<yyyyMMdd>.zip} per account with receipts that
 * day; each holds the account's receipt files and the summary {@code <accNo>_<yyyyMMdd>.txt} (UTF-8, fields separated
 * by "|!", a title line in the new format, then one line per receipt file):
 * {@code 交易日期|!交易时间|!交易流水号|!回单序号|!交易金额|!借贷标志|!对方账号|!对方户名|!回单文件名}.
 */
public class BocomDcFrontEnd {

    public static final String HEADER = "交易日期|!交易时间|!交易流水号|!回单序号|!交易金额|!借贷标志|!对方账号|!对方户名|!回单文件名";

    private static final String SEPARATOR = "|!";

    private BocomDcFrontEnd() {
    }

    /**
     * Drops the customer's batch of the day into the folder's root and returns it, or null when no account has
     * receipts that day.
     */
    public static Path publish(Path root, String customNo, LocalDate day) {
        ReceiptFolder folder = new ReceiptFolder(root);
        String date = ReceiptFolder.DAY.format(day);
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        boolean any = false;
        try (ZipOutputStream zip = new ZipOutputStream(batch); Stream<Path> accounts = Files.list(root)) {
            for (Path account : (Iterable<Path>) accounts.filter(Files::isDirectory).sorted()::iterator) {
                String accNo = account.getFileName().toString();
                List<Path> files = folder.files(accNo, day);
                if (files.isEmpty()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(accNo + "_" + date + ".zip"));
                zip.write(accountZip(accNo, date, files));
                zip.closeEntry();
                any = true;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!any) {
            return null;
        }
        try {
            return Files.write(root.resolve(customNo + "_" + date + ".zip"), batch.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] accountZip(String accNo, String date, List<Path> files) throws IOException {
        StringBuilder summary = new StringBuilder(HEADER).append("\r\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                int dot = name.lastIndexOf('.');
                String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
                summary.append(String.join(SEPARATOR, date, "", parts[0], part(parts, 1, "1"), part(parts, 2, "0.00"),
                        part(parts, 3, "D"), part(parts, 4, ""), "", name)).append("\r\n");
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry(accNo + "_" + date + ".txt"));
            zip.write(summary.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String part(String[] parts, int index, String otherwise) {
        return parts.length > index ? parts[index] : otherwise;
    }

    /**
     * {@code BocomDcFrontEnd <sftpPort> <folder> <customNo> [filePort]}: drops the batch of every day the folder holds
     * receipts for, then serves the folder by SFTP (user receipt, password receipt) and the front-end file service
     * until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException, IOException {
        if (args.length < 3) {
            System.err.println("usage: BocomDcFrontEnd <sftpPort> <folder> <customNo> [filePort]");
            System.exit(2);
        }
        Path root = Paths.get(args[1]);
        TreeSet<LocalDate> days = new TreeSet<>();
        try (Stream<Path> dirs = Files.walk(root, 2)) {
            dirs.filter(p -> root.relativize(p).getNameCount() == 2 && Files.isDirectory(p))
                    .map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d{8}"))
                    .forEach(n -> days.add(LocalDate.parse(n, ReceiptFolder.DAY)));
        }
        for (LocalDate day : days) {
            System.out.println("published " + publish(root, args[2], day));
        }
        FolderSftpServer sftp = FolderSftpServer.start(root, "receipt", "receipt", Integer.parseInt(args[0]));
        FrontFileService files = FrontFileService.start(root, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("BOCOM_DC stand-in: SFTP on 127.0.0.1:" + sftp.getPort() + ", file service on " + files.getPort()
                + ", serving " + root.toAbsolutePath());
        Thread.currentThread().join();
    }
}
