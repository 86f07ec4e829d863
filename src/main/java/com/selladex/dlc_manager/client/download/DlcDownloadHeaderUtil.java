/*
 * Reads a download's file name from its Content-Disposition header, trying the RFC 5987 filename*
 * parameter first and falling back to the plain filename parameter.
 */
package com.selladex.dlc_manager.client.download;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlcDownloadHeaderUtil {
    /**
     * RFC 5987 form: filename*=charset'language'percent-encoded, e.g. UTF-8''name%20x.jar.
     */
    private static final Pattern EXTENDED = Pattern.compile(
        "(?i)(?:^|;)\\s*filename\\*\\s*=\\s*\"?([^'\";\\s]+)'[^']*'([^\";\\s]+)");
    /**
     * Group 1 holds a quoted value taken as written, group 2 an unquoted value running up to the
     * next ';'.
     */
    private static final Pattern PLAIN = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]+))");

    private DlcDownloadHeaderUtil() {
    }

    /**
     * The file name of the Content-Disposition header: filename* wins over filename, since it
     * carries the exact name where filename may hold only an ASCII stand-in. Null when neither is
     * there.
     */
    public static String extractFileNameFromHeaders(HttpURLConnection connection) {
        String disposition = connection.getHeaderField("Content-Disposition");
        if (disposition == null) {
            return null;
        }
        Matcher extended = EXTENDED.matcher(disposition);
        if (extended.find()) {
            try {
                Charset charset = Charset.forName(extended.group(1));
                // Escaping '+' first keeps it a literal plus, since URLDecoder would turn it into
                // a space: "a+b%20c.jar" decodes to "a+b c.jar".
                return URLDecoder.decode(extended.group(2).replace("+", "%2B"), charset);
            } catch (IllegalArgumentException ex) {
                // An unknown charset or a broken escape leaves the plain filename.
            }
        }
        Matcher plain = PLAIN.matcher(disposition);
        if (plain.find()) {
            // An unquoted value is trimmed while a quoted one keeps its spaces; an empty result
            // such as filename="" gives null.
            String name = plain.group(1) != null ? plain.group(1) : plain.group(2).trim();
            return name.isEmpty() ? null : name;
        }
        return null;
    }
}
