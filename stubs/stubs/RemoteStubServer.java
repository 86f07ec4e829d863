// Stand-in for the file hosts of CurseForge and Modrinth (and, through StubApi, for their APIs), which
// can't be reached here: a small HTTP server on 127.0.0.1 that serves the files of a folder on this
// machine as those hosts do, with HEAD, Accept-Ranges, Range (206 and Content-Range),
// Content-Disposition and a redirect.
// Usage: RemoteStubServer [port] [folder]   (port 0 = any free port; the folder defaults to ".")
// Routes, each serving root/<path>:
//   /files/<path>          the file, as the download URLs that StubApi hands out name it
//   /download?file=<path>  the same file under a URL whose last segment is no file name; the name
//                          comes in Content-Disposition
//   /redirect/<path>       302 to /files/<path>, as a short download link does
//   /norange/<path>        advertises Accept-Ranges on HEAD but answers every GET in full with 200
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RemoteStubServer {
    /**
     * Only bytes=first- or bytes=first-last is read. A suffix range such as bytes=-500, or a list
     * of ranges, both part of HTTP range requests, doesn't match and gets the whole file with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private RemoteStubServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path root = Path.of(args.length > 1 ? args[1] : ".");
        HttpServer server = start(port, root);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path root) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Segmented downloads open several connections at once; daemon threads let a test's JVM end.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/files/", ex -> serve(ex, base, rest(ex, "/files/"), true, false));
        server.createContext("/download", ex -> serve(ex, base, query(ex, "file"), true, true));
        server.createContext("/norange/", ex -> serve(ex, base, rest(ex, "/norange/"), false, false));
        server.createContext("/redirect/", ex -> {
            try (ex) {
                String raw = ex.getRequestURI().getRawPath().substring("/redirect/".length());
                ex.getResponseHeaders().set("Location", "/files/" + raw);
                ex.sendResponseHeaders(302, -1);
            }
        });
        StubApi.register(server, root);
        server.start();
        return server;
    }

    private static String rest(HttpExchange ex, String prefix) {
        return ex.getRequestURI().getPath().substring(prefix.length());
    }

    private static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Sends root/rel, or the part that a Range header asks for when ranges is true; 404 when the file
     * is missing or lies outside the root.
     */
    private static void serve(HttpExchange ex, Path base, String rel, boolean ranges, boolean attachment)
        throws IOException {
        try (ex) {
            Path file = rel == null ? null : base.resolve(rel).normalize();
            if (file == null || !file.startsWith(base) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long total = Files.size(file);
            long start = 0;
            long end = total - 1;
            int code = 200;
            Headers headers = ex.getResponseHeaders();
            headers.set("Accept-Ranges", "bytes");
            if (attachment) {
                headers.set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
            if (ranges && matcher != null && matcher.matches()) {
                start = Long.parseLong(matcher.group(1));
                end = matcher.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(matcher.group(2)));
                if (start > end) {
                    headers.set("Content-Range", "bytes */" + total);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                headers.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
            }
            long length = end - start + 1;
            if ("HEAD".equals(ex.getRequestMethod())) {
                headers.set("Content-Length", String.valueOf(length));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            // 0 would mean a chunked body of unknown length, -1 means no body.
            ex.sendResponseHeaders(code, length > 0 ? length : -1);
            try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
                in.skipNBytes(start);
                byte[] buffer = new byte[8192];
                for (long left = length; left > 0; ) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
        }
    }
}
