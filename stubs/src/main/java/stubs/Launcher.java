package stubs;

import java.nio.file.Path;
import java.util.List;

/**
 * Starts the stand-ins on loopback: "mongo" (MongoDB), "product" (a product instance) and "cmx" (CMX).
 * The arguments name the ones to start; none starts all three. Settings, as -D system properties:
 * mongo.port (27017), product.port (8181), product.apikey (product-key), cmx.port (8282),
 * data.instances and data.scans (the files in stubs/data/).
 */
public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        List<String> names = args.length == 0 ? List.of("mongo", "product", "cmx") : List.of(args);
        if (names.contains("mongo")) {
            MongoStub.start(Integer.getInteger("mongo.port", 27017),
                    Path.of(System.getProperty("data.instances", "stubs/data/instance.json")));
        }
        if (names.contains("product")) {
            int port = Http.serve(Integer.getInteger("product.port", 8181), new ProductStub(
                    System.getProperty("product.apikey", "product-key"),
                    Path.of(System.getProperty("data.scans", "stubs/data/scans.json")))).getAddress().getPort();
            System.out.println("Product stand-in on http://127.0.0.1:" + port);
        }
        if (names.contains("cmx")) {
            int port = Http.serve(Integer.getInteger("cmx.port", 8282), new CmxStub()).getAddress().getPort();
            System.out.println("CMX stand-in on http://127.0.0.1:" + port);
        }
        Thread.currentThread().join();
    }
}
