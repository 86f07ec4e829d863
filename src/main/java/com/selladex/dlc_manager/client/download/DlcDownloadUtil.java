/*
 * Derives and cleans file names for downloads: one method takes the name from a URL's path, the
 * other reduces any name to a single component that file systems accept.
 */
package com.selladex.dlc_manager.client.download;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class DlcDownloadUtil {
    private DlcDownloadUtil() {
    }

    /**
     * The last path segment of the URL, percent-decoded as UTF-8 ('+' stays a plus, as in a path),
     * without query or fragment; null when the URL has no path.
     */
    public static String extractFileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int cut = path.indexOf('?');
        path = cut < 0 ? path : path.substring(0, cut);
        cut = path.indexOf('#');
        path = cut < 0 ? path : path.substring(0, cut);
        int scheme = path.indexOf("://");
        // The host is no file name: "http://host" has an empty path.
        int pathStart = scheme < 0 ? 0 : path.indexOf('/', scheme + 3);
        if (pathStart < 0) {
            return null;
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            // A stray '%' that starts no escape keeps the segment as written.
            return segment;
        }
    }

    /**
     * Keeps only the part after the last '/' or '\', turns characters that no file system takes in a
     * name (control characters and <>:"|?*) into '_', and drops trailing dots and spaces, so "." and
     * ".." become empty.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // Example: "../mods/<a>.jar. " keeps "<a>.jar. ", becomes "_a_.jar. " and then "_a_.jar";
        // the final trim also removes leading spaces.
        return base.replaceAll("[\\x00-\\x1F<>:\"|?*]", "_").replaceAll("[. ]+$", "").trim();
    }
}
