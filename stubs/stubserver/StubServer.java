/*
 * The stub server: working replacements of the web services the app names, on loopback only
 * (JDK com.sun.net.httpserver). BCNSettings.serverBase points the code's URLs here. Each handler
 * is written from what the code sends and parses.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StubServer {
    private static HttpServer server;

    /** Starts the server once per process on a free loopback port and returns that port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // The trial check (DateCheckTask) always refuses: no trial date is ever handed out.
            server.createContext("/software/registration/trial", ex -> send(ex, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8)));
            server.createContext("/", new TileHandler());
            server.createContext("/bcnavxe/upload", new XeUploadHandler());
            for (String p : EveryTrailHandler.PATHS) server.createContext(p, new EveryTrailHandler());
            for (String p : GpsiesHandler.PATHS) server.createContext(p, new GpsiesHandler());
            for (String p : SkiMapHandler.PATHS) server.createContext(p, new SkiMapHandler());
            for (String p : ElevationHandler.PATHS) server.createContext(p, new ElevationHandler());
            server.createContext("/export/dump/", new PlacesDumpHandler());
            for (String p : CatalogImageHandler.PATHS) server.createContext(p, new CatalogImageHandler());
            server.createContext(StyleHandler.PATH, new StyleHandler());
            server.start();
        }
        return server.getAddress().getPort();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone: java stubserver.StubServer */
    public static void main(String[] args) throws IOException {
        System.out.println("stub server on http://127.0.0.1:" + start());
    }
}
