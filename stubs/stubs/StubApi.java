package stubs;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

// SKELETON: to be replaced by the real class.
final class StubApi {
    static void register(HttpServer server, Path root) {
    }
}
