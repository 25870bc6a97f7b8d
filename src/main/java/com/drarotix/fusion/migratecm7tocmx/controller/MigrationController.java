/*
 * Exposes the HTTP endpoints that drive a migration. /start probes each requested instance, claims
 * the shared TaskContext and sets up data on a background thread, while pause, resume, stop, retry
 * and retry-all forward to that same context. Start and retry-all lock on the TaskContext object
 * so that the stopped check and the state change happen as one step. The read endpoints return the
 * instances, the saved setup, per-deployment progress and the paused and running flags.
 */
package com.drarotix.fusion.migratecm7tocmx.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.drarotix.fusion.migratecm7tocmx.exception.BadRequestException;
import com.drarotix.fusion.migratecm7tocmx.request.MigrationInstanceRequest;
import com.drarotix.fusion.migratecm7tocmx.request.MigrationSetupRequest;
import com.drarotix.fusion.migratecm7tocmx.response.InstanceResponse;
import com.drarotix.fusion.migratecm7tocmx.response.MigrationProgressResponse;
import com.drarotix.fusion.migratecm7tocmx.response.MigrationSetupResponse;
import com.drarotix.fusion.migratecm7tocmx.response.StatusResponse;
import com.drarotix.fusion.migratecm7tocmx.service.HandleCallBackAPIService;
import com.drarotix.fusion.migratecm7tocmx.service.InstanceService;
import com.drarotix.fusion.migratecm7tocmx.service.MigrationService;
import com.drarotix.fusion.migratecm7tocmx.service.TaskContext;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RequiredArgsConstructor
@RestController
@Validated
public class MigrationController {

    private final HandleCallBackAPIService handleCallBackAPIService;

    private final MigrationService migrationService;

    private final TaskContext taskContext;

    private final InstanceService instanceService;

    @PostMapping("/start")
    public ResponseEntity<List<Map<String, String>>> startInterval(@Valid @RequestBody MigrationSetupRequest request)
            throws JsonProcessingException {
        // Every instance is probed before any state changes. A non-empty failure list is returned
        // as 400 with one map per failing deployment, for example [{"dep-1": "<error body>"}].
        List<Map<String, String>> listError = validatedProduct(request);
        if (!listError.isEmpty()) {
            return ResponseEntity.badRequest()
                    .body(listError);
        }
        // Locking on the shared context joins the stopped check and setRunning into one step, so
        // two concurrent starts cannot both pass.
        synchronized (taskContext) {
            if (!taskContext.isStopped()) {
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(listError);
            }
            // Taken before the setup below, so that a second start meets 409
            taskContext.setRunning(true);
        }
        // Runs on the default async pool, so the request returns 200 before clearing, setup and
        // start finish. Setup errors show only through /status, where running drops back to false.
        CompletableFuture.runAsync(() -> {
            try {
                // Old data is cleared before createMigrationData writes the new setup, and the
                // task starts only once that setup exists.
                taskContext.clearData();
                migrationService.createMigrationData(request);
                taskContext.start();
            } catch (Exception e) {
                log.error("Error while starting migration", e);
                // Releases the running flag claimed above, so a later /start is not refused with
                // 409.
                taskContext.setRunning(false);
            }
        });
        return ResponseEntity.ok()
                .body(listError);
    }

    @PostMapping("/pause")
    public String pause() {
        taskContext.pause();
        return "Pause requested";
    }

    @PostMapping("/resume")
    public String resume() {
        taskContext.resume();
        return "Resume requested";
    }

    @PostMapping("/stop")
    public String stop() {
        taskContext.stop();
        migrationService.clearMigrationData();
        return "Stop requested";
    }

    // Checks that every instance answers on /admin/ocm; collects the failures per deployment
    private List<Map<String, String>> validatedProduct(MigrationSetupRequest request) throws JsonProcessingException {
        List<Map<String, String>> results = new ArrayList<>();
        for (MigrationInstanceRequest taskRequest : request.getInstances()) {
            StringBuilder uriTotalRecords = new StringBuilder();
            // Builds <url>/admin/ocm; a url that ends in "/" gives "//admin/ocm".
            uriTotalRecords.append(taskRequest.getUrl()).append("/admin/ocm");
            ResponseEntity<String> res = handleCallBackAPIService.methodGetFromProductCallBackAPI(
                    uriTotalRecords.toString(), taskRequest.getApiKey());
            // Only the status code decides. Any non-2xx reply maps the deployment id to the
            // response body, which may be null.
            if (!res.getStatusCode().is2xxSuccessful()) {
                Map<String, String> error = new HashMap<>();
                error.put(taskRequest.getDeploymentId(), res.getBody());
                results.add(error);
            }
        }
        return results;
    }

    @GetMapping("/get-instances")
    public ResponseEntity<List<InstanceResponse>> getInstances() {
        return ResponseEntity.ok()
                .body(instanceService.getAllInstances());
    }

    @GetMapping("/get-migration-setup")
    public ResponseEntity<MigrationSetupResponse> getMigrationInstances() {
        return ResponseEntity.ok()
                .body(migrationService.getMigrationInstances());
    }

    @GetMapping("/get-all-migration-progress")
    public ResponseEntity<List<MigrationProgressResponse>> getAllMigrationProgress() {
        return ResponseEntity.ok()
                .body(migrationService.getAllMigrationProgress());
    }

    @PostMapping("/retry-all")
    public ResponseEntity<String> retryAll() {
        // Takes the same lock as /start, so retry-all cannot slip in while a start is being
        // claimed; unless the context reports stopped, it returns 409.
        synchronized (taskContext) {
            if (!taskContext.isStopped()) {
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body("Cannot retry all while migration is running");
            }
            taskContext.retryAll();
        }
        return ResponseEntity.ok()
                .body("RetryAll started");
    }

    @PostMapping("/retry/{deploymentId}")
    public String retry(@PathVariable("deploymentId") String deploymentId) throws JsonProcessingException {
        // Unlike /retry-all, this takes no lock and makes no stopped check before calling the
        // context.
        taskContext.retry(deploymentId);
        return "Retry";
    }

    /**
     * Turns a BadRequestException thrown by this controller's handlers into a 400 with the
     * exception message as the body.
     */
    @ExceptionHandler(BadRequestException.class)
    public ResponseEntity<String> handleBadRequest(BadRequestException e) {
        return ResponseEntity.badRequest().body(e.getMessage());
    }

    /**
     * The two flags are read by separate calls outside any lock, so the pair may mix states from
     * before and after a concurrent change.
     */
    @GetMapping("/status")
    public StatusResponse getStatus() {
        return StatusResponse.builder()
                .isPaused(taskContext.isPaused())
                .isRunning(taskContext.isRunning())
                .build();
    }
}
