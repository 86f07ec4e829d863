package com.selladex.dlc_manager.client.download;

import java.net.HttpURLConnection;

// SKELETON: to be replaced by the real class.
public final class DlcDownloadHeaderUtil {
    public static String extractFileNameFromHeaders(HttpURLConnection connection) { throw new UnsupportedOperationException(); }
}
