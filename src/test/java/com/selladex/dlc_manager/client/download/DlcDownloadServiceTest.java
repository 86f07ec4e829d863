/*
 * Tests the HTTP downloader and its file-name helpers against a local stub server that serves
 * 300000 random bytes. init writes the file and the segment settings, then starts the manager so
 * those settings load before any download. Progress callbacks record the calling threads and the
 * largest byte count, which shows whether several segments ran. stop shuts the server down after
 * each test.
 */
package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.DlcManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.RemoteStubServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static com.selladex.dlc_manager.client.download.DlcDownloadUtil.extractFileNameFromUrl;
import static com.selladex.dlc_manager.client.download.DlcDownloadUtil.sanitizeFileName;
import static org.junit.jupiter.api.Assertions.*;

class DlcDownloadServiceTest {
    /**
     * %20 is an encoded space, and the saved file is expected to be named "pack v1.jar".
     */
    private static final String FILE = "/sub/pack%20v1.jar";
    @TempDir
    Path tmp;
    private HttpServer server;
    private String base;
    private final byte[] data = new byte[300_000];
    /**
     * A concurrent set, because segment threads report progress at the same time.
     */
    private final Set<String> threads = ConcurrentHashMap.newKeySet();
    /**
     * Progress can arrive out of order from several threads, so the highest count is kept.
     */
    private final AtomicLong maxProgress = new AtomicLong();

    /** Serves sub/"pack v1.jar" of random bytes and loads the given segment settings; returns the output folder. */
    private Path init(long minSegmentBytes, int maxSegments) throws IOException {
        // The fixed seed 7 makes the bytes the same on every run.
        new Random(7).nextBytes(data);
        Files.write(Files.createDirectories(tmp.resolve("host/sub")).resolve("pack v1.jar"), data);
        Files.writeString(Files.createDirectories(tmp.resolve("game/config/dlc_manager")).resolve("settings.json"),
            "{\"minSegmentBytes\":" + minSegmentBytes + ",\"maxSegmentsPerFile\":" + maxSegments + "}");
        DlcManager.init(tmp.resolve("game"), "1.20.1", "forge");
        server = RemoteStubServer.start(0, tmp.resolve("host"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return tmp.resolve("out");
    }

    private void progress(long downloaded, long total) {
        // Every segment reports against the full file length, not its own share.
        assertEquals(data.length, total);
        threads.add(Thread.currentThread().getName());
        maxProgress.accumulateAndGet(downloaded, Math::max);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void downloadsInSegments() throws IOException {
        // By the same count as the cancel test, 300000 / 64000 gives 4 segments, which is within
        // the maximum of 4.
        Path out = init(64_000, 4);
        // With a null name, the name is taken from the URL.
        Path file = DlcDownloadService.download(base + "/files" + FILE, out, null, this::progress, null);
        assertArrayEquals(data, Files.readAllBytes(file));
        assertEquals("pack v1.jar", file.getFileName().toString());
        assertTrue(threads.size() > 2, "progress from several segment threads: " + threads);
        assertEquals(data.length, maxProgress.get());
    }

    @Test
    void oneStreamResumesPart() throws IOException {
        // Allowing a single segment forces the one-stream path.
        Path out = Files.createDirectories(init(64_000, 1));
        // A leftover .part file holds the first 100000 correct bytes.
        Files.write(out.resolve("pack v1.jar.part"), Arrays.copyOf(data, 100_000));
        List<Long> seen = new ArrayList<>();
        Path file = DlcDownloadService.download(base + "/files" + FILE, out, null, (d, t) -> seen.add(d), null);
        assertArrayEquals(data, Files.readAllBytes(file));
        // The second report jumping to 100000 shows the download resumed from the .part file
        // instead of starting over.
        assertEquals(List.of(0L, 100_000L), seen.subList(0, 2));
        // A successful download leaves no .part file behind.
        assertFalse(Files.exists(out.resolve("pack v1.jar.part")));
    }

    @Test
    void downloadKnownFollowsRedirect() throws IOException {
        Path out = init(64_000, 4);
        // The size is passed in, and at least three threads must report. This shows segments are
        // requested from the final URL after the redirect.
        Path file = DlcDownloadService.downloadKnown(base + "/redirect" + FILE, out, null, data.length, this::progress, null);
        assertArrayEquals(data, Files.readAllBytes(file));
        assertTrue(threads.size() > 2, "segments on the final URL: " + threads);
    }

    @Test
    void segmentsFallBackToOneStream() throws IOException {
        Path out = init(64_000, 4);
        // This endpoint serves no ranges, yet the whole file still arrives, under the given name
        // "x.jar".
        Path file = DlcDownloadService.download(base + "/norange" + FILE, out, "x.jar", this::progress, null);
        assertArrayEquals(data, Files.readAllBytes(file));
        assertEquals(data.length, maxProgress.get());
    }

    @Test
    void suggestsNameFromDispositionElseUrl() throws IOException {
        init(64_000, 4);
        // The first name comes from the Content-Disposition header. The second comes from the URL
        // path, with the query ignored.
        assertEquals("pack v1.jar", DlcDownloadService.suggestFileName(base + "/download?file=sub/pack%20v1.jar"));
        assertEquals("pack v1.jar", DlcDownloadService.suggestFileName(base + "/files" + FILE + "?v=2"));
    }

    @Test
    void cancelLeavesNoFile() throws IOException {
        // One segment (300000 / 200000): the cancel comes while it streams into the preallocated .part.
        Path out = init(200_000, 4);
        AtomicLong seen = new AtomicLong();
        // The cancel check turns true right after the first progress report with bytes.
        assertThrows(DlcDownloadService.DownloadCanceledException.class, () -> DlcDownloadService.download(
            base + "/files" + FILE, out, null, (d, t) -> seen.set(d), () -> seen.get() > 0));
        // After a cancel, neither the .part file nor the final file may remain.
        try (var left = Files.list(out)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void unfollowedRedirectFails() throws IOException {
        Path out = init(64_000, 4);
        // A switch of protocol is not followed, so the 302 reply itself comes back.
        server.createContext("/moved/", ex -> {
            // An http URL redirected to https counts as a switch of protocol.
            ex.getResponseHeaders().set("Location", "https://127.0.0.1:1/x.jar");
            ex.sendResponseHeaders(302, 0);
            ex.getResponseBody().write("moved".getBytes());
            ex.close();
        });
        assertThrows(IOException.class, () -> DlcDownloadService.download(base + "/moved/x.jar", out, null, null, null));
        // The failed request must not leave a file named from the URL.
        assertFalse(Files.exists(out.resolve("x.jar")));
    }

    @Test
    void emptyUrlFails() {
        // Both an empty and a blank URL fail with the same message.
        assertEquals("empty url", assertThrows(IOException.class,
            () -> DlcDownloadService.download("", tmp, null, null, null)).getMessage());
        assertEquals("empty url", assertThrows(IOException.class,
            () -> DlcDownloadService.downloadKnown(" ", tmp, null, 1, null, null)).getMessage());
    }

    @Test
    void fileNameRules() throws IOException {
        // %20 is decoded and "+" is kept. The query and fragment are dropped, even when they
        // contain a slash.
        assertEquals("my mod+1.jar", extractFileNameFromUrl("http://h/a/b/my%20mod+1.jar?x=/y.zip#z"));
        // A URL with no path yields no name.
        assertNull(extractFileNameFromUrl("http://h"));
        // Everything up to the last slash or backslash is dropped, and ":", "*" and "?" each
        // become "_".
        assertEquals("a_b__.jar", sanitizeFileName("..\\dir/a:b*?.jar"));
        // A name of only dots is reduced to empty text.
        assertEquals("", sanitizeFileName(".."));
        // The encoded filename* value wins over plain filename and is decoded as UTF-8.
        assertEquals("n\u00e9w x.jar", header("attachment; filename=\"old.jar\"; filename*=UTF-8''n%C3%A9w%20x.jar"));
        // The parameter name matches ignoring case.
        assertEquals("plain name.jar", header("attachment; FileName=\"plain name.jar\""));
        // When the header is missing, the result is null.
        assertNull(header(null));
    }

    private static String header(String disposition) throws IOException {
        // The anonymous connection answers only Content-Disposition and makes connect and
        // disconnect do nothing, so no network is touched.
        return DlcDownloadHeaderUtil.extractFileNameFromHeaders(new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override
            public String getHeaderField(String name) {
                return "Content-Disposition".equals(name) ? disposition : null;
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        });
    }
}
