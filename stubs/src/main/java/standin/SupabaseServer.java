// Stand-in for a Supabase project's REST API (PostgREST): the three calls that SupabaseClient makes,
// over HTTP on 127.0.0.1, with tables kept in memory and made on first use.
// Usage: SupabaseServer PORT SERVICE_ROLE_KEY
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Serves GET, POST and PATCH under /rest/v1/ from in-memory row lists, answering 401 unless both
 * the apikey header and the Bearer token carry the one key given at startup, 400 for bad input and
 * 405 for other methods.
 */
public final class SupabaseServer {

    private static final String PREFIX = "/rest/v1/";

    private final String key;
    private final Map<String, List<JsonObject>> tables = new HashMap<>();

    private SupabaseServer(String key) { this.key = key; }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // No executor: one thread handles the requests one at a time, so the tables need no locks.
        http.createContext(PREFIX, new SupabaseServer(args[1])::handle);
        http.start();
        System.out.println("Supabase stand-in on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        Headers headers = exchange.getRequestHeaders();
        if (!key.equals(headers.getFirst("apikey")) || !("Bearer " + key).equals(headers.getFirst("Authorization"))) {
            status = 401;
            body = message("Invalid API key");
        } else {
            try {
                // Unlike PostgREST, which answers 404 for an unknown table, any path here makes an
                // empty table.
                List<JsonObject> rows = tables.computeIfAbsent(
                        exchange.getRequestURI().getPath().substring(PREFIX.length()), table -> new ArrayList<>());
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                switch (exchange.getRequestMethod()) {
                    case "GET" -> {
                        status = 200;
                        // Filters and select in the query are ignored here, so every row comes
                        // back, unlike PostgREST.
                        body = rows.toString();
                    }
                    case "POST" -> {
                        JsonObject row = readBody(exchange);
                        // Upsert: with on_conflict and merge-duplicates, a row with the same value is updated.
                        String column = query.get("on_conflict");
                        String prefer = Objects.toString(headers.getFirst("Prefer"), "");
                        // Without on_conflict this always inserts, whereas PostgREST upserts on
                        // the primary key; an array body, which PostgREST accepts, gives 400 here.
                        JsonObject existing = column == null || !prefer.contains("resolution=merge-duplicates") ? null
                                : rows.stream().filter(r -> Objects.equals(r.get(column), row.get(column))).findFirst().orElse(null);
                        if (existing != null) merge(existing, row);
                        else rows.add(row);
                        status = 201;
                    }
                    case "PATCH" -> {
                        JsonObject patch = readBody(exchange);
                        // Every query parameter is a filter COL=eq.VALUE.
                        for (JsonObject row : rows) {
                            if (query.entrySet().stream().allMatch(filter -> row.has(filter.getKey())
                                    && filter.getValue().equals("eq." + row.get(filter.getKey()).getAsString()))) {
                                merge(row, patch);
                            }
                        }
                        status = 204;
                    }
                    default -> status = 405;
                }
            } catch (RuntimeException e) {
                status = 400;
                body = message(e.toString());
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String message(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("message", text);
        return error.toString();
    }

    private static void merge(JsonObject row, JsonObject fields) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) row.add(field.getKey(), field.getValue());
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return query;
    }
}
