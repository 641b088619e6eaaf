// Stand-in (not a real server): replaces the SDK's config metadata, upload and image servers for tests and the example.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the SDK's servers: the config metadata server, the results upload server and the image server.
 * Listens on 127.0.0.1 on the port it is given (0: a free one). GET /images/NAME serves the file NAME of its image
 * folder; any other GET (e.g. /metadata) the metadata file it is given (read anew on each request), and a POST to any
 * other path (e.g. /upload) is an upload (a JSON body): kept and printed. So one URL serves both the metadata and
 * the uploads, as the SDK's settings may give one server address for all.
 *
 * Run: java stubs/ServerStub.java PORT METADATA_FILE [IMAGE_FOLDER]
 */
public final class ServerStub {
    private final HttpServer server;
    private final Path metadata;
    private final Path images;
    private final List<String> uploads = new CopyOnWriteArrayList<String>();

    private ServerStub(int port, Path metadata, Path images) throws IOException {
        this.metadata = metadata;
        this.images = images == null ? null : images.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/images/", exchange -> handle(exchange, () -> {
            if (exchange.getRequestMethod().equals("GET")) {
                serveImage(exchange);
            } else {
                refuse(exchange, "GET");
            }
        }));
        server.createContext("/", exchange -> handle(exchange, () -> {
            if (exchange.getRequestMethod().equals("GET")) {
                serveFile(exchange, metadata, "application/json");
            } else if (exchange.getRequestMethod().equals("POST")) {
                takeUpload(exchange);
            } else {
                refuse(exchange, "GET, POST");
            }
        }));
        server.start();
    }

    public static ServerStub start(int port, Path metadata, Path images) throws IOException {
        return new ServerStub(port, metadata, images);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** The bodies of the uploads taken so far, oldest first. */
    public List<String> uploads() {
        return uploads;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        void run() throws IOException;
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.run();
        } finally {
            exchange.close();
        }
    }

    private static void refuse(HttpExchange exchange, String allowed) throws IOException {
        exchange.getResponseHeaders().set("Allow", allowed);
        answer(exchange, 405, "text/plain", ("Use " + allowed + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        answer(exchange, 404, "text/plain", ("No " + exchange.getRequestURI().getPath() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(HttpExchange exchange, Path file, String type) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            notFound(exchange);
            return;
        }
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        }
        answer(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        Path file = images == null ? null : images.resolve(name).normalize();
        serveFile(exchange, file != null && file.startsWith(images) ? file : null, null);
    }

    private void takeUpload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/json")) {
            answer(exchange, 415, "text/plain", "Uploads are JSON\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String upload = body.toString(StandardCharsets.UTF_8.name()).trim();
        if (!upload.startsWith("{") || !upload.endsWith("}")) {
            answer(exchange, 400, "text/plain", "Not a JSON object\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        uploads.add(upload);
        String app = exchange.getRequestHeaders().getFirst("X-App-Key");
        System.out.println("upload " + uploads.size() + " (app " + app + "): " + upload);
        answer(exchange, 200, "text/plain", ("stored upload " + uploads.size() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/ServerStub.java PORT METADATA_FILE [IMAGE_FOLDER]");
            System.exit(2);
        }
        ServerStub stub = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? Paths.get(args[2]) : null);
        System.out.println("Serving " + stub.url("/metadata") + ", " + stub.url("/images/") + ", " + stub.url("/upload"));
    }
}
