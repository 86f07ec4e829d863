package com.selladex.dlc_manager.client.download;

import java.io.IOException;

// SKELETON: to be replaced by the real class.
public final class ModrinthClient {
    public static final class ModrinthVersion {
        public String url, fileName, sha1, sha512;
        public long size;
    }

    public static ModrinthVersion fetchVersionByIdOrVersion(String projectId, String versionIdOrNumber, String mcVersion, String loaderName) throws IOException, InterruptedException { throw new UnsupportedOperationException(); }
}
