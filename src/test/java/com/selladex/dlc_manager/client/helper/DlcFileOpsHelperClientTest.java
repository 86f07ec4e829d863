/*
 * Checks the queue of deferred file operations that DlcFileOpsHelperClient writes and
 * DlcFileOpsHelper.main later carries out. Each test gets a fresh temp game folder in which apply
 * can't place mods/a.jar. The helper is then run in-process with the queue path and the pid of an
 * ended process.
 */
package com.selladex.dlc_manager.client.helper;

import com.selladex.dlc_manager.DlcManager;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient.*;
import static org.junit.jupiter.api.Assertions.*;

class DlcFileOpsHelperClientTest {
    @TempDir
    Path dir;

    /** A game folder with a mod item "m" (a.jar) whose target mods/a.jar is a non-empty directory. */
    private Path init() throws Exception {
        Path item = Files.createDirectories(dir.resolve("dlc/m"));
        Files.writeString(item.resolve("dlc.json"), "{\"type\":\"mod\"}");
        Files.writeString(item.resolve("a.jar"), "jar");
        // A directory with a file in it stands where the jar must go. The copy can't be made
        // during apply, so the test expects it to be queued instead.
        Files.createDirectories(dir.resolve("mods/a.jar"));
        Files.writeString(dir.resolve("mods/a.jar/x"), "x");
        DlcManager.init(dir, "1.20.1", "forge");
        DlcRuntimeState.setOverride("m", true);
        return dir.resolve("dlc/.dlc_manager/helper/queue.txt");
    }

    /** Runs the helper as its own process would, once the game's process (here a finished one) ended. */
    private static void runHelper(Path queue) throws Exception {
        // This starts java -version and waits for it to end. The pid handed to the helper then
        // belongs to a finished process, so nothing is left running to wait for.
        Process ended = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-version").start();
        ended.waitFor();
        DlcFileOpsHelper.main(new String[]{queue.toString(), String.valueOf(ended.pid())});
    }

    @Test
    void failedCopyIsScheduledAndHelperFinishesItAfterExit() throws Exception {
        Path queue = init();
        DlcApplier.ApplyResult result = DlcApplier.apply(DlcRuntimeState.getItems(), ApplyMode.APPLY);
        assertTrue(result.helperScheduled() && result.requiresRestart());
        Path jar = dir.resolve("mods/a.jar");
        // One tab-separated line is expected: the operation, a flag, the source and the target.
        assertEquals(List.of("copy\ttrue\t" + dir.resolve("dlc/m/a.jar") + "\t" + jar), Files.readAllLines(queue));

        // Clearing the directory stands for the game having exited, so the queued copy can now
        // succeed.
        Files.delete(jar.resolve("x"));
        Files.delete(jar);
        runHelper(queue);
        assertEquals("jar", Files.readString(jar));
        assertFalse(Files.exists(queue));
    }

    @Test
    void cancelledOperationsAreNotCarriedOut() throws Exception {
        Path queue = init();
        Path a = dir.resolve("a"), b = dir.resolve("b"), c = dir.resolve("c"), d = dir.resolve("d"), e = dir.resolve("e");
        Files.writeString(a, "a");
        Files.writeString(d, "d");
        Files.writeString(e, "e");
        assertFalse(cancelPendingOperation(a, "move"));
        assertFalse(cancelPendingDelete(d));

        assertTrue(scheduleMove(a, b, true).ok());
        assertTrue(scheduleCopy(a, c, false).ok());
        assertTrue(scheduleDelete(d).ok());
        assertTrue(scheduleMove(e, dir.resolve("f"), true).ok());
        // b is only the target of the move from a to b, and no delete of b is queued, so nothing
        // matches.
        assertFalse(cancelPendingDelete(b));
        assertFalse(cancelPendingOperation(c, "move"));
        // The test expects a queued move to be found both by its target (b here) and by its source
        // (e on the next line).
        assertTrue(cancelPendingOperation(b, "move"));
        assertTrue(cancelPendingOperation(e, "move"));
        assertTrue(cancelPendingDelete(d));
        assertEquals(1, Files.readAllLines(queue).size());

        runHelper(queue);
        assertEquals("a", Files.readString(c));
        assertTrue(Files.exists(a) && Files.exists(d) && Files.exists(e));
        assertFalse(Files.exists(b) || Files.exists(dir.resolve("f")) || Files.exists(queue));
    }

    @Test
    void unwritableScheduleFailsAndApplyReportsIt() throws Exception {
        Path queue = init();
        // A regular file is written where the helper folder belongs, so no queue can be created
        // under it.
        Files.createDirectories(queue.getParent().getParent());
        Files.writeString(queue.getParent(), "blocks the helper folder");
        FileOpResult result = scheduleDelete(dir.resolve("mods"));
        assertFalse(result.ok());
        assertTrue(result.message().startsWith("Failed to schedule delete of " + dir.resolve("mods") + ": "));

        DlcApplier.ApplyResult applied = DlcApplier.apply(DlcRuntimeState.getItems(), ApplyMode.APPLY);
        assertFalse(applied.helperScheduled());
        String failure = "Failed to schedule copy of " + dir.resolve("dlc/m/a.jar") + ": ";
        // Apply is expected to report the same kind of failure for its copy. The message list is
        // shown if the assertion fails.
        assertTrue(applied.messages().stream().anyMatch(m -> m.startsWith(failure)), applied.messages().toString());
    }
}
