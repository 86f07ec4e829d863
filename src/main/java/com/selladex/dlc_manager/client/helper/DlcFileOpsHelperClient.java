package com.selladex.dlc_manager.client.helper;

import java.nio.file.Path;

// SKELETON: to be replaced by the real class.
public final class DlcFileOpsHelperClient {
    public record FileOpResult(boolean ok, String message) {
    }

    public static FileOpResult scheduleCopy(Path source, Path target, boolean replace) { throw new UnsupportedOperationException(); }
    public static FileOpResult scheduleMove(Path source, Path target, boolean replace) { throw new UnsupportedOperationException(); }
    public static FileOpResult scheduleDelete(Path path) { throw new UnsupportedOperationException(); }
    public static boolean cancelPendingOperation(Path path, String operation) { return false; }
    public static boolean cancelPendingDelete(Path path) { return false; }
}
