/*
 * Stand-in for the app's server, on the JDK's own HTTP server. It answers the API that the app
 * calls from the articles in articles.tsv beside it, and serves image.png for every image URL.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    static final int PORT = 8917;
    private static final List<Map<String, String>> articles = new ArrayList<>();
    private static final List<String> fields = new ArrayList<>();
    private static byte[] image;

    public static void main(String[] args) throws IOException {
        start(PORT);
    }

    public static HttpServer start(int port) throws IOException {
        if (articles.isEmpty()) {
            load();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", AppServer::handle);
        server.start();
        return server;
    }

    private static void load() throws IOException {
        try (InputStream png = AppServer.class.getResourceAsStream("image.png")) {
            image = png.readAllBytes();
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                AppServer.class.getResourceAsStream("articles.tsv"), StandardCharsets.UTF_8))) {
            for (String name : in.readLine().split("\t")) {
                fields.add(name);
            }
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] values = line.split("\t");
                Map<String, String> article = new HashMap<>();
                for (int i = 0; i < fields.size(); i++) {
                    article.put(fields.get(i), values[i]);
                }
                articles.add(article);
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.startsWith("/images/")) {
            send(exchange, 200, "image/png", image);
            return;
        }
        Map<String, String> form = form(exchange);
        if (path.equals("/api/get_article_by_id/")) {
            if (!form.getOrDefault("id", "").matches("\\d+")) {
                sendJson(exchange, 400, "{\"answer\":\"bad id\"}");
                return;
            }
            for (Map<String, String> article : articles) {
                if (article.get("id").equals(form.get("id"))) {
                    sendJson(exchange, 200, "{\"answer\":\"ok\",\"data\":" + json(article, base) + "}");
                    return;
                }
            }
            sendJson(exchange, 200, "{\"answer\":\"not found\"}");
        } else if (path.equals("/api/get_articles/")) {
            List<String> data = new ArrayList<>();
            for (Map<String, String> article : articles) {
                if (article.get("category").equals(form.get("category"))) {
                    data.add(json(article, base));
                }
            }
            sendJson(exchange, 200, "{\"answer\":\"ok\",\"data\":[" + String.join(",", data) + "]}");
        } else {
            sendJson(exchange, 404, "{\"answer\":\"no such call\"}");
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String json(Map<String, String> article, String base) {
        List<String> members = new ArrayList<>();
        for (String name : fields) {
            String value = name.equals("image") ? base + article.get(name) : article.get(name);
            members.add("\"" + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return "{" + String.join(",", members) + "}";
    }

    private static void sendJson(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
