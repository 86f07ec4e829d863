package com.selladex.dlc_manager.client.download;

// SKELETON: to be replaced by the real class.
public final class DlcDownloadUtil {
    public static String extractFileNameFromUrl(String url) { throw new UnsupportedOperationException(); }
    public static String sanitizeFileName(String name) { throw new UnsupportedOperationException(); }
}
