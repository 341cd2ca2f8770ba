/** Stand-in for the host platform's message service (SMS and e-mail): appends each message to an outbox file (system property ebg.message.outbox, default user.dir/outbox/messages.txt). */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.List;

/**
 * channel is "mobile" (SMS) or "email"; receivers are phone numbers or e-mail addresses. An entry is the time, the
 * channel, the receivers, the title and the content, followed by an empty line.
 */
public class MessageServiceHelper {

    public static synchronized void sendMessage(String channel, List<String> receivers, String title, String content) {
        Path outbox = Paths.get(System.getProperty("ebg.message.outbox", System.getProperty("user.dir") + "/outbox/messages.txt"));
        StringBuilder entry = new StringBuilder();
        entry.append(LocalDateTime.now()).append(' ').append(channel).append(' ').append(String.join(";", receivers)).append('\n');
        entry.append(title).append('\n').append(content).append("\n\n");
        try {
            if (outbox.getParent() != null) {
                Files.createDirectories(outbox.getParent());
            }
            Files.write(outbox, entry.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
