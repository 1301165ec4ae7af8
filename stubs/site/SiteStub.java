/*
 * Stand-in for the GarroLix web site: only the two endpoints that the app's own code calls, on
 * localhost. It is not compiled into the app. Run it with the JDK alone:
 *   java stubs/site/SiteStub.java PORT CONFIG
 * GET  app-config.php answers the site owner's config, read from the JSON file CONFIG.
 * POST addons/garrolix-push-engine/api/test-received.php takes a push test receipt.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

public class SiteStub {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path config = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app-config.php", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"GET only\"}");
                return;
            }
            answer(exchange, 200, Files.readString(config));
        });
        server.createContext("/addons/garrolix-push-engine/api/test-received.php", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            String receipt = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String key : List.of("event_id", "token", "provider")) {
                if (!Pattern.compile("\"" + key + "\"\\s*:\\s*(?!null\\b|\"\")[\"\\w]").matcher(receipt).find()) {
                    answer(exchange, 400, "{\"error\":\"missing " + key + "\"}");
                    return;
                }
            }
            System.out.println("Push test receipt: " + receipt);
            answer(exchange, 200, "{\"ok\":true}");
        });
        server.start();
        System.out.println("Site stand-in on http://localhost:" + port + "/ with config " + config);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
