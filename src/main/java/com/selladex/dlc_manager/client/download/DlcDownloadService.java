/*
 * Downloads a URL over HTTP into a directory, writing first to a sibling ".part" file and moving
 * it onto the final name only after the transfer ends without a cancel. Both public entry points
 * pick a file name. They then either split the body into parallel byte-range segments written at
 * their own offsets in a preallocated file, or stream it in one request that can resume an
 * existing .part file. A failed segmented run falls back to a fresh single-stream download, and
 * cancellation is polled through a caller callback. Timeouts, retry counts and segment limits are
 * read from DlcPathConfig.
 */
package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static-only helper; the private constructor blocks instances.
 */
public final class DlcDownloadService {
    private DlcDownloadService() {
    }

    @FunctionalInterface
    public interface ProgressListener {
        /**
         * Gets bytes so far and the expected total, where total is -1 when the size is unknown. In
         * segmented mode it is called from several pool threads at once.
         */
        void onProgress(long downloaded, long total);
    }

    @FunctionalInterface
    public interface CancelChecker {
        /**
         * Polled before each attempt and after each read buffer; true ends the download with
         * DownloadCanceledException.
         */
        boolean isCanceled();
    }

    /**
     * Kept apart from other IOExceptions so the single-stream retry loop rethrows it instead of
     * retrying.
     */
    public static class DownloadCanceledException extends IOException {
        public DownloadCanceledException(String message) {
            super(message);
        }
    }

    /**
     * Marks a failure of the segmented path; download and downloadKnown catch it to fall back to
     * one stream, while other IOExceptions propagate.
     */
    public static class SegmentDownloadException extends IOException {
        public SegmentDownloadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Returns a sanitized name without fetching the body. The probe's header name wins, then the
     * URL's last part. The probe swallows its network errors, so an unreachable URL still yields a
     * name taken from the URL.
     */
    public static String suggestFileName(String url) throws IOException {
        if (url == null || url.isBlank()) {
            throw new IOException("empty url");
        }
        DownloadProbe probe = probeDownload(url);
        String fileName = probe.fileNameHint;
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(url);
        }
        return DlcDownloadUtil.sanitizeFileName(fileName);
    }

    /**
     * Probes first for size, range support and a name hint, then picks segmented or single-stream.
     * Name order is the caller's name, the probe hint, the URL, then "download.bin" if sanitizing
     * leaves nothing. Returns the final path, replacing any file already there.
     */
    public static Path download(String url, Path outputDir, String desiredFileName,
                                ProgressListener listener, CancelChecker cancelChecker) throws IOException {
        if (url == null || url.isBlank()) {
            throw new IOException("empty url");
        }
        if (outputDir == null) {
            throw new IOException("missing output dir");
        }
        Files.createDirectories(outputDir);
        DownloadProbe probe = probeDownload(url);
        String fileName = desiredFileName;
        if (fileName == null || fileName.isBlank()) {
            fileName = probe.fileNameHint;
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(url);
        }
        fileName = DlcDownloadUtil.sanitizeFileName(fileName);
        if (fileName == null || fileName.isBlank()) {
            fileName = "download.bin";
        }
        Path target = outputDir.resolve(fileName);
        // Partial data stays under the .part name, so an incomplete download never sits under the
        // target name and a later call can resume from it.
        Path temp = outputDir.resolve(fileName + ".part");
        if (listener != null) {
            // Reported before any byte arrives so a listener can show the total at once.
            listener.onProgress(0, probe.totalBytes);
        }
        // Segments only when the server claims byte ranges, the size is known and reaches the
        // minimum segment size; with a 1 MiB minimum, a 500 KiB file always goes single-stream.
        if (probe.supportsRanges && probe.totalBytes > 0 && probe.totalBytes >= DlcPathConfig.getMinSegmentBytes()
            && DlcPathConfig.getMaxSegmentsPerFile() > 1) {
            // The segmented path always starts from an empty file; an earlier .part is dropped,
            // not resumed.
            Files.deleteIfExists(temp);
            try {
                downloadSegmented(url, temp, probe.totalBytes, listener, cancelChecker);
            } catch (SegmentDownloadException ex) {
                Files.deleteIfExists(temp);
                downloadSingleWithRetry(url, temp, probe.totalBytes, 0, listener, cancelChecker);
            } catch (IOException ex) {
                Files.deleteIfExists(temp);
                throw ex;
            }
        } else {
            // Resumes from whatever an earlier single-stream run left in the .part file.
            long existing = Files.exists(temp) ? Files.size(temp) : 0;
            downloadSingleWithRetry(url, temp, probe.totalBytes, existing, listener, cancelChecker);
        }
        // A last check so a canceled transfer is never promoted to the target name.
        if (cancelChecker != null && cancelChecker.isCanceled()) {
            Files.deleteIfExists(temp);
            throw new DownloadCanceledException("canceled");
        }
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Same flow as download, but takes the caller's size instead of a HEAD probe, so no header
     * file name is used. A size of 0 or less becomes -1, meaning unknown, and rules out
     * segmenting. Range support is checked on the URL reached by following redirects by hand.
     */
    public static Path downloadKnown(String url, Path outputDir, String desiredFileName, long expectedSize,
                                      ProgressListener listener, CancelChecker cancelChecker) throws IOException {
        if (url == null || url.isBlank()) {
            throw new IOException("empty url");
        }
        if (outputDir == null) {
            throw new IOException("missing output dir");
        }
        Files.createDirectories(outputDir);
        String fileName = desiredFileName;
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(url);
        }
        fileName = DlcDownloadUtil.sanitizeFileName(fileName);
        if (fileName == null || fileName.isBlank()) {
            fileName = "download.bin";
        }
        Path target = outputDir.resolve(fileName);
        Path temp = outputDir.resolve(fileName + ".part");
        long total = expectedSize > 0 ? expectedSize : -1;
        if (listener != null) {
            listener.onProgress(0, total);
        }
        // Probes only when segmenting could apply, saving requests for small or unsized files.
        RangeProbe rangeProbe = total > 0 && total >= DlcPathConfig.getMinSegmentBytes()
            && DlcPathConfig.getMaxSegmentsPerFile() > 1
            ? probeRangeSupport(url)
            : RangeProbe.unsupported(url);
        if (rangeProbe.supportsRanges) {
            Files.deleteIfExists(temp);
            try {
                // Segments request the resolved URL directly rather than walking the redirect
                // chain each time.
                downloadSegmented(rangeProbe.url, temp, total, listener, cancelChecker);
            } catch (SegmentDownloadException ex) {
                Files.deleteIfExists(temp);
                downloadSingleWithRetry(rangeProbe.url, temp, total, 0, listener, cancelChecker);
            } catch (IOException ex) {
                Files.deleteIfExists(temp);
                throw ex;
            }
        } else {
            long existing = Files.exists(temp) ? Files.size(temp) : 0;
            // The single stream uses the URL as given and lets HttpURLConnection follow redirects
            // itself.
            downloadSingleWithRetry(url, temp, total, existing, listener, cancelChecker);
        }
        if (cancelChecker != null && cancelChecker.isCanceled()) {
            Files.deleteIfExists(temp);
            throw new DownloadCanceledException("canceled");
        }
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Makes up to the configured retry count of attempts, at least one, each asking for the bytes
     * from the current offset onward. Throws the last error once attempts run out, or a generic
     * one if none was recorded.
     */
    private static void downloadSingleWithRetry(String url, Path temp, long knownTotal, long existing,
                                                ProgressListener listener, CancelChecker cancelChecker) throws IOException {
        int maxRetry = Math.max(1, DlcPathConfig.getMaxRetryCount());
        IOException lastError = null;
        long offset = Math.max(0, existing);
        for (int attempt = 1; attempt <= maxRetry; attempt++) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                throw new DownloadCanceledException("canceled");
            }
            DownloadInfo info = null;
            try {
                info = openDownload(url, offset);
                // A redirect that was not followed (e.g. to another protocol) is no download.
                if (info.responseCode >= 300) {
                    throw new IOException("http " + info.responseCode);
                }
                // A caller-known size wins over the server's figure, to which openDownload already
                // added the offset.
                long total = knownTotal > 0 ? knownTotal : info.totalBytes;
                // Server ignored the resume request, so restart from the beginning.
                if (offset > 0 && info.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    offset = 0;
                    // The whole body now comes from byte 0, so the earlier partial bytes are
                    // discarded.
                    Files.deleteIfExists(temp);
                    closeQuietly(info.connection);
                    info = openDownload(url, 0);
                    if (info.responseCode >= 300) {
                        throw new IOException("http " + info.responseCode);
                    }
                    total = knownTotal > 0 ? knownTotal : info.totalBytes;
                }
                downloadToFile(info.connection, temp, offset, total, listener, cancelChecker);
                return;
            } catch (DownloadCanceledException ex) {
                throw ex;
            } catch (IOException ex) {
                lastError = ex;
                // The file size picks up bytes written before the error: 3000 of 10000 bytes means
                // the next attempt asks for "bytes=3000-".
                offset = Files.exists(temp) ? Files.size(temp) : 0;
            } finally {
                if (info != null) {
                    closeQuietly(info.connection);
                }
            }
        }
        throw lastError == null ? new IOException("download failed") : lastError;
    }

    /**
     * Opens a GET, adding an open-ended Range header when resuming, and reads status and length.
     * The total is the reported length plus the offset, so offset 4000 with Content-Length 6000
     * gives 10000, or -1 when no length is sent. The connection is returned open for the caller to
     * read.
     */
    private static DownloadInfo openDownload(String url, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
        connection.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
        connection.setRequestProperty("User-Agent", "DLC-Manager");
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        connection.connect();
        int code = connection.getResponseCode();
        long contentLength = connection.getContentLengthLong();
        long total = contentLength > 0 ? contentLength + Math.max(0, offset) : -1;
        String fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.getURL().toString());
        }
        return new DownloadInfo(connection, fileName, code, total);
    }

    /**
     * Copies the body into the target, appending when offset > 0 and truncating otherwise, with
     * progress counted from the offset. A body shorter than a known total raises "download
     * incomplete", which the retry loop treats as resumable.
     */
    private static void downloadToFile(HttpURLConnection connection, Path target, long offset, long totalBytes,
                                       ProgressListener listener, CancelChecker cancelChecker) throws IOException {
        if (connection == null) {
            throw new IOException("missing connection");
        }
        long total = totalBytes > 0 ? totalBytes : connection.getContentLengthLong();
        long read = offset;
        if (listener != null) {
            listener.onProgress(read, total);
        }
        try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
             OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                 offset > 0 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) >= 0) {
                if (cancelChecker != null && cancelChecker.isCanceled()) {
                    throw new DownloadCanceledException("canceled");
                }
                out.write(buffer, 0, len);
                read += len;
                if (listener != null) {
                    listener.onProgress(read, total);
                }
            }
        } finally {
            // Releases the connection even on cancel or read error, before the retry loop opens a
            // new one.
            connection.disconnect();
        }
        // Catches a stream that ends cleanly before the expected byte count.
        if (total > 0 && read < total) {
            throw new IOException("download incomplete");
        }
    }

    /**
     * Learns size, range support and a name hint from a HEAD request and, unless that gives both a
     * size and byte-range support, from a one-byte range GET. Errors in either request are
     * swallowed, leaving -1, false or null, which steers the caller to single-stream download.
     */
    private static DownloadProbe probeDownload(String url) throws IOException {
        long total = -1;
        boolean supportsRange = false;
        String fileName = null;
        HttpURLConnection head = null;
        try {
            head = (HttpURLConnection) new URL(url).openConnection();
            head.setInstanceFollowRedirects(true);
            head.setRequestMethod("HEAD");
            head.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
            head.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
            head.setRequestProperty("User-Agent", "DLC-Manager");
            head.connect();
            fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(head);
            if (fileName == null || fileName.isBlank()) {
                fileName = DlcDownloadUtil.extractFileNameFromUrl(head.getURL().toString());
            }
            long len = head.getContentLengthLong();
            if (len > 0) {
                total = len;
            }
            String acceptRanges = head.getHeaderField("Accept-Ranges");
            // Matched case-insensitively; a missing header or "none" means no ranges are claimed.
            supportsRange = acceptRanges != null && acceptRanges.toLowerCase(Locale.ROOT).contains("bytes");
        } catch (Exception ignored) {
        } finally {
            closeQuietly(head);
        }
        // Both facts came from HEAD, so the second request is skipped.
        if (supportsRange && total > 0) {
            return new DownloadProbe(total, true, fileName);
        }
        // Fall back to a one-byte range request to detect range support and the full size.
        HttpURLConnection range = null;
        try {
            range = (HttpURLConnection) new URL(url).openConnection();
            range.setInstanceFollowRedirects(true);
            range.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
            range.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
            range.setRequestProperty("User-Agent", "DLC-Manager");
            range.setRequestProperty("Range", "bytes=0-0");
            range.connect();
            int code = range.getResponseCode();
            // Only 206 proves range support; a 200 means the Range header was ignored.
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                supportsRange = true;
                String contentRange = range.getHeaderField("Content-Range");
                // Content-Range reads like "bytes 0-0/123456", and the part after the last slash
                // is the full size; a "*" there fails to parse and leaves total unchanged.
                if (contentRange != null && contentRange.contains("/")) {
                    String[] parts = contentRange.split("/");
                    String last = parts[parts.length - 1];
                    try {
                        long parsed = Long.parseLong(last);
                        if (parsed > 0) {
                            total = parsed;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(range);
        }
        // The name hint comes only from the HEAD attempt.
        return new DownloadProbe(total, supportsRange, fileName);
    }

    /**
     * Returns the final URL with its range result so segments can request that URL directly.
     */
    private static RangeProbe probeRangeSupport(String url) {
        String resolved = resolveRedirectTarget(url, 0);
        return probeFinalRangeSupport(resolved);
    }

    /**
     * Follows redirect responses by recursion, at most nine hops, then returns the last URL
     * reached. Any error returns the URL being tried, so the chain stops at its last reachable
     * point.
     */
    private static String resolveRedirectTarget(String url, int redirects) {
        if (redirects > 8 || url == null || url.isBlank()) {
            return url;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Automatic following is off so each hop's Location header can be read.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
            connection.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
            connection.setRequestProperty("User-Agent", "DLC-Manager");
            connection.connect();
            int code = connection.getResponseCode();
            if (!isRedirect(code)) {
                return url;
            }
            String location = connection.getHeaderField("Location");
            String redirected = resolveRedirectUrl(url, location);
            // Closed before recursing so a chain does not hold every hop's connection open;
            // nulling keeps the finally block from closing it again.
            closeQuietly(connection);
            connection = null;
            return resolveRedirectTarget(redirected, redirects + 1);
        } catch (Exception ignored) {
            return url;
        } finally {
            closeQuietly(connection);
        }
    }

    /**
     * Redirects are not followed here, so a URL that still redirects reads as unsupported; only
     * 206 counts.
     */
    private static RangeProbe probeFinalRangeSupport(String url) {
        if (url == null || url.isBlank()) {
            return RangeProbe.unsupported(url);
        }
        HttpURLConnection range = null;
        try {
            range = (HttpURLConnection) new URL(url).openConnection();
            range.setInstanceFollowRedirects(false);
            range.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
            range.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
            range.setRequestProperty("User-Agent", "DLC-Manager");
            range.setRequestProperty("Range", "bytes=0-0");
            range.connect();
            int code = range.getResponseCode();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                return RangeProbe.supported(url);
            }
            return RangeProbe.unsupported(url);
        } catch (Exception ignored) {
            return RangeProbe.unsupported(url);
        } finally {
            closeQuietly(range);
        }
    }

    /**
     * Matches 301, 302, 303, 307 and 308.
     */
    private static boolean isRedirect(int code) {
        return code == HttpURLConnection.HTTP_MOVED_PERM
            || code == HttpURLConnection.HTTP_MOVED_TEMP
            || code == HttpURLConnection.HTTP_SEE_OTHER
            || code == 307
            || code == 308;
    }

    /**
     * Resolves a relative Location against the URL that sent it. A blank Location keeps the same
     * URL, which is then requested again up to the hop limit, and a base URI cannot parse falls
     * back to the raw Location.
     */
    private static String resolveRedirectUrl(String baseUrl, String location) {
        if (location == null || location.isBlank()) {
            return baseUrl;
        }
        try {
            return URI.create(baseUrl).resolve(location).toString();
        } catch (IllegalArgumentException ignored) {
            return location;
        }
    }

    /**
     * Splits the known size into ranges, one pool thread each, and every worker writes its range
     * into the shared preallocated .part file through its own RandomAccessFile. The caller thread
     * waits on each future in order and turns the first failure into a cancel of all workers.
     */
    private static void downloadSegmented(String url, Path tempFile, long totalBytes, ProgressListener listener,
                                          CancelChecker cancelChecker) throws IOException {
        int maxSegments = Math.max(1, DlcPathConfig.getMaxSegmentsPerFile());
        // Size divided by the minimum segment size, capped by the configured maximum and at least
        // one: 10 MiB with a 2 MiB minimum and a maximum of 4 gives min(4, 5) = 4.
        int segments = (int) Math.max(1, Math.min(maxSegments, Math.max(1, totalBytes / Math.max(1, DlcPathConfig.getMinSegmentBytes()))));
        // The last segment takes the division remainder: 10 bytes in 3 segments gives 3, 3 and 4
        // bytes.
        long segmentSize = Math.max(1, totalBytes / segments);
        // Preallocate the file so each segment can write at its own offset.
        try (RandomAccessFile raf = new RandomAccessFile(tempFile.toFile(), "rw")) {
            // Full length up front lets workers write at any offset in any order.
            raf.setLength(totalBytes);
        }
        ExecutorService executor = Executors.newFixedThreadPool(segments);
        List<Future<?>> futures = new ArrayList<>();
        // Shared so each progress report sums the bytes of all segments.
        AtomicLong totalRead = new AtomicLong(0);
        int maxRetries = Math.max(1, DlcPathConfig.getMaxRetryCount());
        for (int i = 0; i < segments; i++) {
            long start = i * segmentSize;
            // Ranges are inclusive, as in the HTTP Range header.
            long end = (i == segments - 1) ? totalBytes - 1 : (start + segmentSize - 1);
            long segmentTotal = end - start + 1;
            futures.add(executor.submit(() -> {
                long segmentRead = 0;
                int attempts = 0;
                IOException lastError = null;
                // Each pass resumes at start + segmentRead, so a dropped connection costs only the
                // unread part of the range; every connection counts as an attempt, even one that
                // made progress.
                while (segmentRead < segmentTotal) {
                    if (++attempts > maxRetries) {
                        throw new SegmentDownloadException("segment retry exceeded", lastError);
                    }
                    // An interrupt comes from a failed or canceled sibling segment.
                    if (Thread.currentThread().isInterrupted() || cancelChecker != null && cancelChecker.isCanceled()) {
                        throw new DownloadCanceledException("canceled");
                    }
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setInstanceFollowRedirects(true);
                        connection.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
                        connection.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
                        connection.setRequestProperty("User-Agent", "DLC-Manager");
                        long rangeStart = start + segmentRead;
                        connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + end);
                        connection.connect();
                        int code = connection.getResponseCode();
                        // A 200 would write the whole body at this offset, so anything but 206
                        // counts as a failed attempt.
                        if (code != HttpURLConnection.HTTP_PARTIAL) {
                            throw new IOException("range not supported");
                        }
                        try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                             RandomAccessFile raf = new RandomAccessFile(tempFile.toFile(), "rw")) {
                            // Seeking to the absolute start keeps segments from overlapping though
                            // all workers open the same file.
                            raf.seek(rangeStart);
                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = in.read(buffer)) >= 0) {
                                if (Thread.currentThread().isInterrupted() || cancelChecker != null && cancelChecker.isCanceled()) {
                                    throw new DownloadCanceledException("canceled");
                                }
                                raf.write(buffer, 0, len);
                                segmentRead += len;
                                if (listener != null) {
                                    long allRead = totalRead.addAndGet(len);
                                    listener.onProgress(allRead, totalBytes);
                                }
                            }
                        }
                    } catch (IOException ex) {
                        // A cancel thrown mid-read lands here too; the next pass rethrows it from
                        // the check above unless attempts are used up first.
                        lastError = ex;
                    } finally {
                        closeQuietly(connection);
                    }
                }
                return null;
            }));
        }
        // Stops new submissions only; submitted segments keep running.
        executor.shutdown();
        for (Future<?> future : futures) {
            try {
                // Waited in submit order, so a failure in a later segment surfaces once earlier
                // ones finish.
                future.get();
            } catch (Exception ex) {
                // The first failure interrupts all the other segments and waits until they stop, so
                // none writes to the .part file after this.
                for (Future<?> pending : futures) {
                    pending.cancel(true);
                }
                try {
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                Throwable cause = ex.getCause();
                // Cancels and segment errors are unwrapped from the ExecutionException so the
                // caller can tell a cancel, which it rethrows, from a failure, which falls back to
                // one stream; any other cause also becomes a SegmentDownloadException.
                if (cause instanceof DownloadCanceledException) {
                    throw (DownloadCanceledException) cause;
                }
                if (cause instanceof SegmentDownloadException) {
                    throw (SegmentDownloadException) cause;
                }
                throw new SegmentDownloadException("segment failed", ex);
            }
        }
    }

    /**
     * Null-tolerant so finally blocks can call it whether or not a connection was opened.
     */
    private static void closeQuietly(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * totalBytes is -1 when unknown, and fileNameHint may be null.
     */
    private record DownloadProbe(long totalBytes, boolean supportsRanges, String fileNameHint) {
    }

    /**
     * Holds the URL actually probed, which after redirect resolution can differ from the one
     * passed in.
     */
    private record RangeProbe(boolean supportsRanges, String url) {
        private static RangeProbe supported(String url) {
            return new RangeProbe(true, url);
        }

        private static RangeProbe unsupported(String url) {
            return new RangeProbe(false, url);
        }
    }

    /**
     * An open connection plus what openDownload read from its headers; totalBytes already includes
     * the resume offset.
     */
    private record DownloadInfo(HttpURLConnection connection, String fileNameHint, int responseCode, long totalBytes) {
    }
}
