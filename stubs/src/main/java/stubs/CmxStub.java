package stubs;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for CMX: issues an api key per deployment for a reg code, and takes the scan reports sent
 * with that key as multipart/form-data, one line printed per report.
 */
public class CmxStub implements HttpHandler {
    // The name of a part, up to the last quote of its Content-Disposition line
    private static final Pattern PART_NAME = Pattern.compile("Content-Disposition: form-data; name=\"(.*)\"");
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    /** One "deploymentId name" entry per report received, under the name of its part. */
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
            for (String name : multipartNames(exchange)) {
                String entry = deploymentId + " " + name;
                received.add(entry);
                System.out.println("CMX received report: " + entry);
            }
            Http.send(exchange, 200, "{}");
        } else {
            Http.sendError(exchange, 404, "Not found");
        }
    }

    // The names of the parts of a multipart/form-data body, each a report named by its data_id
    private static List<String> multipartNames(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> names = new ArrayList<>();
        for (String part : body.split("--" + boundary)) {
            Matcher name = PART_NAME.matcher(part);
            if (name.find()) {
                names.add(name.group(1));
            }
        }
        return names;
    }
}
