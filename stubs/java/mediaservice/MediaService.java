/*
 * Small working replacement of the media generation service, an outside server: POST a JSON
 * request {"type", "content", "params"} and it answers {"taskId": ...} with a new task id, or
 * 400 {"error": ...} for a request without content. It listens on this machine only.
 */
package mediaservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MediaService {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;
    private final AtomicLong tasks = new AtomicLong();

    public MediaService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/media/task", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/media/task";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<?, ?> request = JSON.readValue(exchange.getRequestBody(), Map.class);
        Object content = request.get("content");
        boolean ok = "POST".equals(exchange.getRequestMethod()) && content != null && !content.toString().isBlank();
        Map<String, Object> answer = ok ? Map.of("taskId", request.get("type") + "-" + tasks.incrementAndGet())
            : Map.of("error", "content is required");
        byte[] body = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
