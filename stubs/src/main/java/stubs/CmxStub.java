package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for CMX: issues an api key per deployment for a reg code, and takes the scan reports sent
 * with that key as multipart/form-data, one line printed per report.
 */
public class CmxStub implements HttpHandler {
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    /** One "deploymentId data_id" entry per report received. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // /console/MDCORE/{deploymentId}/regCode or /console/{deploymentId}/report/scan
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length == 5 && parts[2].equals("MDCORE") && parts[4].equals("regCode")) {
            if (exchange.getRequestHeaders().getFirst("reg-code") == null) {
                Http.sendError(exchange, 400, "Missing reg-code");
                return;
            }
            exchange.getResponseHeaders().set("New-Api-Key", keys.computeIfAbsent(parts[3], d -> UUID.randomUUID().toString()));
            Http.send(exchange, 200, "{}");
        } else if (parts.length == 5 && parts[3].equals("report") && parts[4].equals("scan")
                && exchange.getRequestMethod().equals("POST")) {
            String deploymentId = parts[2];
            String key = keys.get(deploymentId);
            if (key == null || !key.equals(exchange.getRequestHeaders().getFirst("api-key"))) {
                Http.sendError(exchange, 401, "Invalid api-key");
                return;
            }
            for (String report : multipartContents(exchange)) {
                String entry = deploymentId + " " + Http.MAPPER.readTree(report).path("data_id").asText();
                received.add(entry);
                System.out.println("CMX received report: " + entry);
            }
            Http.send(exchange, 200, "{}");
        } else {
            Http.sendError(exchange, 404, "Not found");
        }
    }

    // The contents of the parts of a multipart/form-data body
    private static List<String> multipartContents(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> contents = new ArrayList<>();
        for (String part : body.split("--" + boundary)) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0) {
                contents.add(part.substring(start + 4, part.lastIndexOf("\r\n")));
            }
        }
        return contents;
    }
}
