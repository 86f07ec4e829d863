package com.selladex.dlc_manager.client.download;

import java.io.IOException;

// SKELETON: to be replaced by the real class.
public final class CurseForgeClient {
    public static final class CurseForgeFile {
        public String url, fileName, sha1, md5;
        public long size;
    }

    public static CurseForgeFile fetchFileByIdOrVersion(String projectId, String fileIdOrVersion, String mcVersion, String loaderName) throws IOException, InterruptedException { throw new UnsupportedOperationException(); }
}
