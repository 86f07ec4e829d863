/*
 * Builds paths inside the manager's hidden .dlc_manager folder under a given root, passing a null
 * root through as null.
 */
package com.selladex.dlc_manager.core;

import java.nio.file.Path;

public final class DlcTmpPaths {
    private static final String WORK_DIR = ".dlc_manager";

    private DlcTmpPaths() {
    }

    /**
     * The manager's own working folder under a root, e.g. "root/.dlc_manager/backup".
     */
    public static Path resolve(Path root, String name) {
        if (root == null) {
            return null;
        }
        return root.resolve(WORK_DIR).resolve(name);
    }
}
