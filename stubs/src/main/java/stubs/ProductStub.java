package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

/**
 * Stand-in for a product instance: the calls the service makes with header Apikey, answered from a
 * JSON array of scans, each a data_id, a start_time (epoch ms) and a report.
 */
public class ProductStub implements HttpHandler {
    private final String apiKey;
    private final List<JsonNode> scans;

    public ProductStub(String apiKey, Path scans) throws IOException {
        this.apiKey = apiKey;
        this.scans = StreamSupport.stream(Http.MAPPER.readTree(scans.toFile()).spliterator(), false).toList();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Apikey"))) {
            Http.sendError(exchange, 401, "Invalid api key");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/admin/ocm")) {
            Http.send(exchange, 200, "{}");
        } else if (path.equals("/stat/log/scan")) {
            listScans(exchange, query(exchange.getRequestURI().getRawQuery()));
        } else if (path.startsWith("/file/")) {
            String dataId = path.substring("/file/".length());
            JsonNode scan = scans.stream().filter(s -> s.path("data_id").asText().equals(dataId)).findFirst().orElse(null);
            if (scan == null) {
                Http.sendError(exchange, 404, "Unknown data_id " + dataId);
                return;
            }
            // The report is copied before data_id is set on it, so serving a file never alters the
            // loaded scans; if several scans share a data_id, only the first one is served.
            ObjectNode report = scan.path("report").deepCopy();
            report.set("data_id", scan.path("data_id"));
            Http.send(exchange, 200, report.toString());
        } else {
            Http.sendError(exchange, 404, "Not found");
        }
    }

    // The scans with start_time in [starttime_from, starttime_to): their count, and the page from index first
    private void listScans(HttpExchange exchange, Map<String, String> query) throws IOException {
        long from = Long.parseLong(query.getOrDefault("starttime_from", String.valueOf(Long.MIN_VALUE)));
        long to = Long.parseLong(query.getOrDefault("starttime_to", String.valueOf(Long.MAX_VALUE)));
        int first = Integer.parseInt(query.getOrDefault("first", "0"));
        int size = Integer.parseInt(query.getOrDefault("size", "20"));
        List<JsonNode> inRange = scans.stream()
                .filter(s -> s.path("start_time").asLong() >= from && s.path("start_time").asLong() < to)
                .toList();
        ObjectNode result = Http.MAPPER.createObjectNode().put("total_count", inRange.size());
        // withArray adds "scans" only when the first entry is written, so an empty page sends
        // total_count alone, with no "scans" field at all.
        inRange.stream().skip(first).limit(size).forEach(s -> result.withArray("scans").addObject()
                .put("data_id", s.path("data_id").asText())
                .put("start_time", s.path("start_time").asLong()));
        Http.send(exchange, 200, result.toString());
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
