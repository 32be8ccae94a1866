/*
 * Stand-in for the platform's tenant service and event service, which can't be had here; it is not
 * them. Run from the project's root: java stubs/PlatformServices.java PORT
 *
 * GET  /api/tenant/v2/tenants answers the tenants held in stubs/tenants.json as {"results": [...]}.
 * POST /event/v1/events prints each event body it receives on one line of standard output.
 * Both answer 401 to a request without an "Authorization: Bearer ..." header.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PlatformServices {

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/tenant/v2/tenants", bearerOnly("GET", exchange -> {
      String tenants = Files.readString(Path.of("stubs", "tenants.json"));
      answer(exchange, 200, "{\"results\": " + tenants + "}");
    }));
    server.createContext("/event/v1/events", bearerOnly("POST", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println(body.replaceAll("\\R", " "));
      answer(exchange, 200, "{}");
    }));
    server.start();
    System.out.println("Platform services stand-in listening on port " + port);
  }

  private static HttpHandler bearerOnly(String method, HttpHandler handler) {
    return exchange -> {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization == null || !authorization.startsWith("Bearer ")) {
        answer(exchange, 401, "{\"error\": \"unauthorized\"}");
      } else if (!method.equals(exchange.getRequestMethod())) {
        answer(exchange, 405, "{\"error\": \"method not allowed\"}");
      } else {
        handler.handle(exchange);
      }
    };
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
