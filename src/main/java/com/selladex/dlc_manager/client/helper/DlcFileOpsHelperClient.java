/*
 * Queues file operations for the helper process and lets callers withdraw them. Each schedule call
 * appends one line to the queue file. On the first call for that queue in this run, it also
 * launches the helper JVM, which replays the queue after this process exits. The cancel methods
 * rewrite the queue without the matching lines, comparing paths in the same absolute, normalized
 * form the schedule calls write. helperQueue is the only shared state and is not synchronized.
 */
package com.selladex.dlc_manager.client.helper;

import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcTmpPaths;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Hands the file operations that fail in the game's process (a file it holds) to the helper
 * process. Each pending operation is one tab-separated line of the queue file in the working
 * folder: "copy|move, replace, source, target" or "delete, path", with absolute paths.
 */
public final class DlcFileOpsHelperClient {
    /**
     * ok is false only when the queue could not be written or the helper not started; message is
     * readable text describing the outcome.
     */
    public record FileOpResult(boolean ok, String message) {
    }

    /**
     * The queue that this run's helper process was started for; null until the first schedule.
     */
    private static Path helperQueue;

    private DlcFileOpsHelperClient() {
    }

    public static FileOpResult scheduleCopy(Path source, Path target, boolean replace) {
        return schedule("copy of " + source, "copy", String.valueOf(replace), text(source), text(target));
    }

    public static FileOpResult scheduleMove(Path source, Path target, boolean replace) {
        return schedule("move of " + source, "move", String.valueOf(replace), text(source), text(target));
    }

    public static FileOpResult scheduleDelete(Path path) {
        return schedule("delete of " + path, "delete", text(path));
    }

    /**
     * Drops the pending operations of that kind whose source or target is the path.
     */
    public static boolean cancelPendingOperation(Path path, String operation) {
        String wanted = text(path);
        // Only four-field copy or move lines qualify; delete lines have two fields and are never
        // matched here.
        return removeLines(fields -> fields[0].equals(operation) && fields.length == 4
                && (fields[2].equals(wanted) || fields[3].equals(wanted)));
    }

    public static boolean cancelPendingDelete(Path path) {
        String wanted = text(path);
        // Copy and move lines hold "true" or "false" in the second field, never an absolute path,
        // so only delete lines can match.
        return removeLines(fields -> fields[0].equals("delete") && fields[1].equals(wanted));
    }

    private static FileOpResult schedule(String what, String... fields) {
        Path queue = queueFile();
        try {
            Files.createDirectories(queue.getParent());
            // The helper is started before the line is appended; the order holds because the
            // helper reads the queue only after this process has ended.
            startHelper(queue);
            Files.writeString(queue, String.join("\t", fields) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return new FileOpResult(true, "Scheduled " + what);
        } catch (IOException | URISyntaxException e) {
            return new FileOpResult(false, "Failed to schedule " + what + ": " + e);
        }
    }

    /**
     * Starts the helper once per run (again only if the queue moved, e.g. after a settings
     * change), from the mod's own code location; it waits for this process to end.
     */
    private static void startHelper(Path queue) throws IOException, URISyntaxException {
        // Compared by path equality, so later schedules to the same queue reuse the running
        // helper.
        if (queue.equals(helperQueue)) {
            return;
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The code source is this mod's jar or class folder, the only classpath the helper gets.
        String classPath = Path.of(DlcFileOpsHelperClient.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).toString();
        new ProcessBuilder(java, "-cp", classPath, DlcFileOpsHelper.class.getName(), queue.toString(),
                String.valueOf(ProcessHandle.current().pid()))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Recorded only after start returned, so a failed launch is tried again by the next
        // schedule.
        helperQueue = queue;
    }

    /**
     * Rewrites the queue without the matching lines; true when there was one.
     */
    private static boolean removeLines(Predicate<String[]> matches) {
        Path queue = queueFile();
        if (!Files.exists(queue)) {
            return false;
        }
        try {
            List<String> lines = Files.readAllLines(queue);
            List<String> kept = new ArrayList<>();
            for (String line : lines) {
                if (!matches.test(line.split("\t"))) {
                    kept.add(line);
                }
            }
            // When nothing matched, the file is left untouched; a read or write error also reports
            // false.
            if (kept.size() == lines.size()) {
                return false;
            }
            Files.write(queue, kept);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * In the working folder of the first DLC root, or of the game dir when there is none.
     */
    private static Path queueFile() {
        Path root = DlcPaths.dlcRoot() != null ? DlcPaths.dlcRoot() : DlcPaths.gameDir();
        return DlcTmpPaths.resolve(root, "helper").resolve("queue.txt");
    }

    private static String text(Path path) {
        // Normalizing makes "mods/../x.jar" and "x.jar" give the same text, resolved against the
        // working directory, so cancels find the lines that schedules wrote.
        return path.toAbsolutePath().normalize().toString();
    }
}
