/*
 * End-to-end tests that boot the whole application on a random port, backed by a Mongo server that
 * MongoStub seeds from instance.json, and drive it only over HTTP: start, pause, resume, stop,
 * retry, and the status, progress and setup reads. The product and CMX are JDK HttpServers on
 * ports chosen before the context starts, so a test can take either down and bring it back on the
 * same address. The static cmxGate latch and cmxArrivals counter let a test hold a CMX request
 * open while it pauses a run. Each test starts from an idle app with no progress, no retries and
 * an empty CMX log.
 */
package com.drarotix.fusion.migratecm7tocmx;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.drarotix.fusion.migratecm7tocmx.repository.MigrationRetryRepository;
import com.drarotix.fusion.migratecm7tocmx.service.TaskContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;

import javax.net.ssl.HttpsURLConnection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.CmxStub;
import stubs.Http;
import stubs.MongoStub;
import stubs.ProductStub;

/**
 * Each job over HTTP, against the stand-ins of stubs/ started in-process on free ports.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MigrationJobsTest {
    /**
     * The key ProductStub is built with; the bad-input test shows another well-formed key is
     * answered with 400 for this deployment.
     */
    static final String KEY = "test-key";
    static final String DEPLOYMENT = "deployment-east";
    // 2026-12-01 (UTC), the day of the six scans in stubs/data/scans.json
    static final long START = 1796083200000L;
    /**
     * One day after START: 24 × 3600 × 1000 = 86,400,000 ms.
     */
    static final long END = START + 24 * 3600 * 1000L;
    /**
     * The data_ids a full run must deliver; CmxStub logs each one as "deploymentId name", which is
     * why the first test prefixes DEPLOYMENT.
     */
    static final List<String> ALL_SCANS = List.of("a1f0c2d4e6b8", "b2e1d3c5f7a9", "c3d2e4f6a8b0",
            "d4c3f5a7b9c1", "e5b4a6c8d0e2", "f6a5b7d9e1f3");

    static MongoServer mongo;
    /**
     * Null while the product is down; hostsUp serves it again only when it is null.
     */
    static HttpServer product;
    static HttpServer cmx;
    /**
     * Fixed for the whole class, so the URLs that start() sends stay valid after a server is
     * stopped and served again.
     */
    static int productPort;
    static int cmxPort;
    static final CmxStub CMX = new CmxStub();
    // Requests to CMX wait here while the test holds it closed
    static volatile CountDownLatch cmxGate = new CountDownLatch(0);
    /**
     * Counts requests that reach the CMX handler before they wait on the gate, so a test knows one
     * is being held.
     */
    static final AtomicInteger cmxArrivals = new AtomicInteger();

    /**
     * Bound to the random port; it returns 4xx and 5xx responses instead of throwing, so tests can
     * read their status.
     */
    @Autowired
    TestRestTemplate rest;
    /**
     * The live bean, read directly for its worker thread and its stopped and running flags.
     */
    @Autowired
    TaskContext taskContext;
    @Autowired
    MigrationRetryRepository migrationRetryRepository;

    @DynamicPropertySource
    static void startHosts(DynamicPropertyRegistry registry) throws IOException {
        mongo = MongoStub.start(0, Path.of("stubs/data/instance.json"));
        // Only the Mongo URI goes into the properties; the product and CMX addresses reach the app
        // through the start request body.
        productPort = freePort();
        cmxPort = freePort();
        registry.add("spring.data.mongodb.uri", () -> mongo.getConnectionString() + "/migratecm7tocmx");
    }

    @BeforeEach
    void idleWithHostsUp() {
        cmxGate.countDown(); // left closed by a failed test
        // The previous test's run has to end on its own, since /stop comes only after this wait;
        // 60 s is beyond the worker's 15-second idle limit.
        awaitStopped();
        // Clears the progress and retries of the test before
        rest.postForObject("/stop", null, String.class);
        // Restarts any host that a previous test stopped; the log and the arrival count are then
        // zeroed so each assertion sees only this test's requests.
        hostsUp();
        CMX.received.clear();
        cmxArrivals.set(0);
    }

    @Test
    void startSendsEveryScanInTheRangeToCmx() {
        assertThat(start(KEY, "http://127.0.0.1:" + productPort).getStatusCode().value()).isEqualTo(200);

        // Waits for the single progress document to read COMPLETED before checking what CMX got.
        awaitProgress("COMPLETED");
        assertThat(CMX.received).containsExactlyInAnyOrderElementsOf(
                ALL_SCANS.stream().map(id -> DEPLOYMENT + " " + id).toList());
        // The listener writes progress events asynchronously
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> {
            JsonNode progress = progress();
            assertThat(progress.path("totalRecords").asLong()).isEqualTo(6);
            assertThat(progress.path("migrateRecords").asLong()).isEqualTo(6);
            assertThat(progress.path("failedRecords").asLong()).isZero();
        });
        // The calls to the product and CMX took no other HTTPS connection's host check away
        assertThat(HttpsURLConnection.getDefaultHostnameVerifier().verify("cmx.example", null)).isFalse();
    }

    @Test
    void startRejectsBadInputAndASecondRun() {
        ResponseEntity<String> wrongKey = start("wrong-key", "http://127.0.0.1:" + productPort);
        // wrong-key matches the key format, so this 400 comes after validation and lists the
        // deployment with its message.
        assertThat(wrongKey.getStatusCode().value()).isEqualTo(400);
        assertThat(wrongKey.getBody()).isEqualTo("[{\"" + DEPLOYMENT + "\":\"Invalid api key\"}]");

        // The validators answer before any instance is called
        for (ResponseEntity<String> malformed : List.of(start(KEY, "ftp://127.0.0.1:" + productPort),
                start("bad key!", "http://127.0.0.1:" + productPort))) {
            assertThat(malformed.getStatusCode().value()).isEqualTo(400);
            // Validation failures get Spring's default error body, which names no deployment.
            assertThat(malformed.getBody()).contains("\"error\":\"Bad Request\"").doesNotContain(DEPLOYMENT);
        }
        assertThat(CMX.received).isEmpty();

        // Two at once: one starts, the other meets 409
        CompletableFuture<Integer> first = CompletableFuture.supplyAsync(() -> start(KEY, "http://127.0.0.1:" + productPort).getStatusCode().value());
        CompletableFuture<Integer> second = CompletableFuture.supplyAsync(() -> start(KEY, "http://127.0.0.1:" + productPort).getStatusCode().value());
        // Exactly one of the two concurrent starts wins; which one is not fixed.
        assertThat(List.of(first.join(), second.join())).containsExactlyInAnyOrder(200, 409);
        awaitRunning();
        // This run is left going, and the next test's setup waits for it to end.
        assertThat(start(KEY, "http://127.0.0.1:" + productPort).getStatusCode().value()).isEqualTo(409);
    }

    @Test
    void pauseHoldsEveryRecordUntilResume() throws InterruptedException {
        // The latch is closed before the start, so the first report request blocks inside the CMX
        // handler.
        cmxGate = new CountDownLatch(1);
        start(KEY, "http://127.0.0.1:" + productPort);
        await().atMost(Duration.ofSeconds(20)).until(() -> cmxArrivals.get() > 0);
        assertThat(status()).containsEntry("running", true).containsEntry("paused", false);

        rest.postForEntity("/pause", null, String.class);
        assertThat(status()).containsEntry("running", true).containsEntry("paused", true);
        cmxGate.countDown();
        // The record already under way ends; the next waits for the resume
        await().atMost(Duration.ofSeconds(20)).until(() -> CMX.received.size() == 1);
        // Two quiet seconds with still only one record show that nothing is sent while the run is
        // paused.
        Thread.sleep(2000);
        assertThat(CMX.received).hasSize(1);

        rest.postForEntity("/resume", null, String.class);
        assertThat(status()).containsEntry("running", true).containsEntry("paused", false);
        awaitProgress("COMPLETED");
        assertThat(CMX.received).hasSize(6);
        // After it completes, the worker stops by itself and both flags fall back to false.
        awaitStopped();
        assertThat(status()).containsEntry("running", false).containsEntry("paused", false);
    }

    @Test
    void stopEndsTheWorkerAndClearsProgressAndRetries() {
        failedRun();
        Thread worker = taskContext.getWorker();
        assertThat(worker.isAlive()).isTrue();

        assertThat(rest.postForObject("/stop", null, String.class)).isEqualTo("Stop requested");
        // running is already false when /stop answers, before the worker has ended.
        assertThat(status()).containsEntry("running", false);
        // Well before the worker's 15-second idle limit
        await().atMost(Duration.ofSeconds(5)).until(() -> !worker.isAlive());
        // The stop also removes every progress document and every retry.
        assertThat(rest.getForObject("/get-all-migration-progress", JsonNode.class)).isEmpty();
        assertThat(migrationRetryRepository.count()).isZero();
    }

    @Test
    void stopWhilePausedEndsTheWorker() {
        cmxGate = new CountDownLatch(1);
        start(KEY, "http://127.0.0.1:" + productPort);
        await().atMost(Duration.ofSeconds(20)).until(() -> cmxArrivals.get() > 0);
        rest.postForEntity("/pause", null, String.class);
        cmxGate.countDown();
        // The next records wait for the resume, and the worker for them
        await().atMost(Duration.ofSeconds(20)).until(() -> CMX.received.size() == 1);
        Thread worker = taskContext.getWorker();
        // The stop is sent only once the worker sits in an untimed wait, so the stop has to end a
        // worker blocked there.
        await().atMost(Duration.ofSeconds(20)).until(() -> worker.getState() == Thread.State.WAITING);

        rest.postForObject("/stop", null, String.class);
        await().atMost(Duration.ofSeconds(5)).until(() -> !worker.isAlive());
        assertThat(CMX.received).hasSize(1);
    }

    @Test
    void storedInstancesAndSetupComeBack() {
        assertThat(rest.getForObject("/get-instances", JsonNode.class).findValuesAsText("deploymentId"))
                .containsExactly("deployment-east", "deployment-west", "deployment-lab");

        start(KEY, "http://127.0.0.1:" + productPort);
        // Polled, since the setup may not yet be stored when /start returns.
        await().atMost(Duration.ofSeconds(20))
                .until(() -> !rest.getForObject("/get-migration-setup", JsonNode.class).path("instances").isEmpty());
        JsonNode setup = rest.getForObject("/get-migration-setup", JsonNode.class);
        // The stored setup echoes the start request: the range, and the instance's url and api key
        // as they were sent.
        assertThat(setup.path("startDate").asLong()).isEqualTo(START);
        assertThat(setup.path("endDate").asLong()).isEqualTo(END);
        assertThat(setup.path("instances").get(0).path("deploymentId").asText()).isEqualTo(DEPLOYMENT);
        assertThat(setup.path("instances").get(0).path("url").asText()).isEqualTo("http://127.0.0.1:" + productPort);
        assertThat(setup.path("instances").get(0).path("apiKey").asText()).isEqualTo(KEY);
    }

    @Test
    void retryAllMigratesTheFailedWindowsOnceCmxIsUp() {
        failedRun();
        // The failed run's worker is still idling, so retry-all is refused with 409.
        ResponseEntity<String> whileRunning = rest.postForEntity("/retry-all", null, String.class);
        assertThat(whileRunning.getStatusCode().value()).isEqualTo(409);

        // Waits for the idle worker to end, then brings CMX back so the retried windows can be
        // delivered.
        awaitStopped();
        hostsUp();
        assertThat(rest.postForObject("/retry-all", null, String.class)).isEqualTo("RetryAll started");
        awaitProgress("COMPLETED");
        assertThat(CMX.received).hasSize(6);
        assertThat(migrationRetryRepository.count()).isZero();
    }

    @Test
    void retryOfADeploymentAnswers400WhileItsProductIsDown() {
        failedRun();
        productDown();
        awaitStopped();

        // A retry of one deployment first reaches its product, and answers 400 with this message
        // while the product is down.
        ResponseEntity<String> down = rest.postForEntity("/retry/" + DEPLOYMENT, null, String.class);
        assertThat(down.getStatusCode().value()).isEqualTo(400);
        assertThat(down.getBody()).isEqualTo("Cannot connect to product with deploymentId: " + DEPLOYMENT);

        hostsUp();
        assertThat(rest.postForObject("/retry/" + DEPLOYMENT, null, String.class)).isEqualTo("Retry");
        awaitProgress("COMPLETED");
        assertThat(CMX.received).hasSize(6);
    }

    // A run with CMX down: it fails, and the worker idles before it stops
    private void failedRun() {
        // CMX is stopped before the start, so every report send fails and the run ends FAILED.
        cmxDown();
        start(KEY, "http://127.0.0.1:" + productPort);
        awaitProgress("FAILED");
        await().atMost(Duration.ofSeconds(10)).until(() -> migrationRetryRepository.count() > 0);
        // The failed run still reports running while its worker idles, which is why callers then
        // wait for the stop or send one.
        assertThat(taskContext.isRunning()).isTrue();
    }

    private static void hostsUp() {
        try {
            // Starts only a host that is down, so calling it while both are up does nothing.
            if (product == null) product = Http.serve(productPort, new ProductStub(KEY, Path.of("stubs/data/scans.json")));
            if (cmx == null) cmx = Http.serve(cmxPort, exchange -> {
                // Counted before it waits, then held on whichever latch cmxGate holds when the
                // request arrives; a latch at 0 lets it straight through to CmxStub.
                cmxArrivals.incrementAndGet();
                try {
                    cmxGate.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still answers, so the app's request gets a
                    // response.
                    Thread.currentThread().interrupt();
                }
                CMX.handle(exchange);
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ResponseEntity<String> start(String apiKey, String url) {
        // One instance, the fixed day, a reg code and CMX at cmxPort; only the key and the product
        // URL vary between calls.
        Map<String, Object> setup = Map.of(
                "instances", List.of(Map.of("deploymentId", DEPLOYMENT, "url", url, "apiKey", apiKey)),
                "startDate", START, "endDate", END, "regCode", "REG-1", "urlCMX", "http://127.0.0.1:" + cmxPort);
        return rest.postForEntity("/start", setup, String.class);
    }

    private Map<String, Object> status() {
        return rest.getForObject("/status", Map.class);
    }

    private JsonNode progress() {
        JsonNode all = rest.getForObject("/get-all-migration-progress", JsonNode.class);
        // Null unless exactly one progress document exists, so awaitProgress keeps polling while
        // there are none.
        return all.size() == 1 ? all.get(0) : null;
    }

    private void awaitProgress(String status) {
        await().atMost(Duration.ofSeconds(30))
                .until(this::progress, progress -> progress != null && status.equals(progress.path("status").asText()));
    }

    private void awaitRunning() {
        await().atMost(Duration.ofSeconds(20)).until(() -> Boolean.TRUE.equals(status().get("running")));
    }

    private void awaitStopped() {
        // Reads the bean directly; 60 s covers a worker that idles out after a failed run.
        await().atMost(Duration.ofSeconds(60)).until(taskContext::isStopped);
    }

    private static void productDown() {
        // stop(0) closes the server at once without waiting for open exchanges; setting it to null
        // lets hostsUp serve the same port again.
        if (product != null) product.stop(0);
        product = null;
    }

    private static void cmxDown() {
        if (cmx != null) cmx.stop(0);
        cmx = null;
    }

    private static int freePort() throws IOException {
        // Binds port 0 so the OS assigns a port, then closes the socket so a server can bind that
        // port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
