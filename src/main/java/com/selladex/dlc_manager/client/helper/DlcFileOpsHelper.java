/*
 * Runs as a separate JVM started by DlcFileOpsHelperClient: it blocks until the game's process
 * exits, then replays each queued copy, move or delete line in file order, retrying failures, and
 * deletes the queue file.
 */
package com.selladex.dlc_manager.client.helper;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The helper process: finishes the copies, moves and deletes that the game's process could not do
 * while it held the files. Plain Java only, since it runs on the mod's code location alone.
 * Arguments: the queue file and the pid of the game's process.
 */
public final class DlcFileOpsHelper {
    private static final int ATTEMPTS = 10;
    private static final long RETRY_DELAY_MS = 500;

    private DlcFileOpsHelper() {
    }

    /**
     * Waits for the game's process to end, then carries out the queue's lines in order and removes
     * the queue. A failing line is tried a few times, as a lock goes away shortly after the game
     * ends, then left undone.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Path queue = Path.of(args[0]);
        // When no process has that pid any more, nothing is waited for and the queue is processed
        // at once.
        ProcessHandle.of(Long.parseLong(args[1])).ifPresent(game -> game.onExit().join());
        if (!Files.exists(queue)) {
            return;
        }
        for (String line : Files.readAllLines(queue)) {
            // Each failed try sleeps 500 ms, so a line that keeps failing holds the helper about 5
            // seconds before the next line starts; only IOExceptions are retried.
            for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
                try {
                    run(line.split("\t"));
                    break;
                } catch (IOException failed) {
                    Thread.sleep(RETRY_DELAY_MS);
                }
            }
        }
        // The queue is removed even when some lines never succeeded.
        Files.deleteIfExists(queue);
    }

    /**
     * One queue line: "copy|move, replace, source, target" or "delete, path".
     */
    private static void run(String[] fields) throws IOException {
        if (fields[0].equals("delete")) {
            Files.deleteIfExists(Path.of(fields[1]));
            return;
        }
        // Anything other than "true" (ignoring case) means no replace, so an existing target makes
        // the copy or move throw and be retried.
        CopyOption[] options = Boolean.parseBoolean(fields[1])
                ? new CopyOption[]{StandardCopyOption.REPLACE_EXISTING}
                : new CopyOption[0];
        Path source = Path.of(fields[2]);
        Path target = Path.of(fields[3]);
        if (fields[0].equals("copy")) {
            Files.copy(source, target, options);
        } else {
            Files.move(source, target, options);
        }
    }
}
