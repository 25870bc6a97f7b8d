/*
 * Migrates scan reports from a product instance to a CMX console and tracks progress.
 * createMigrationData stores instances, each with an IN QUEUE progress row. execute walks an
 * instance's range backwards in ten-minute windows, reads each window's record count, and runs one
 * virtual-thread task per record index, at most five at a time, through migrateToCMX, which
 * fetches one report and posts it with retries. Tasks share an AtomicReference status whose FAILED
 * value stops work, atomic counters, and the key cache, which execute clears at the end. Windows
 * with failures are saved as MigrationRetry rows.
 */
package com.drarotix.fusion.migratecm7tocmx.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drarotix.fusion.migratecm7tocmx.cache.ApikeyCache;
import com.drarotix.fusion.migratecm7tocmx.event.MigrationProgressPublisher;
import com.drarotix.fusion.migratecm7tocmx.mapper.MigrationInstanceMapper;
import com.drarotix.fusion.migratecm7tocmx.mapper.MigrationProgressMapper;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationInstanceRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationProgressRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationRetryRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationInstance;
import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationProgress;
import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationRetry;
import com.drarotix.fusion.migratecm7tocmx.request.MigrationSetupRequest;
import com.drarotix.fusion.migratecm7tocmx.response.MigrationInstanceResponse;
import com.drarotix.fusion.migratecm7tocmx.response.MigrationProgressResponse;
import com.drarotix.fusion.migratecm7tocmx.response.MigrationSetupResponse;
import com.drarotix.fusion.migratecm7tocmx.response.ResultDto;
import com.drarotix.fusion.migratecm7tocmx.service.HandleCallBackAPIService;
import com.drarotix.fusion.migratecm7tocmx.service.MigrationService;
import com.drarotix.fusion.migratecm7tocmx.service.TaskContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.util.Pair;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationServiceImpl implements MigrationService {

    private final MigrationInstanceRepository migrationInstanceRepository;

    private final HandleCallBackAPIService handleCallBackAPIService;

    private final MigrationProgressRepository migrationProgressRepository;

    private final ApikeyCache apikeyCache;

    private final MigrationRetryRepository migrationRetryRepository;

    private final MigrationProgressPublisher migrationProgressPublisher;

    /**
     * Window width in milliseconds, 600000; execute steps backwards by this amount from the
     * instance end date.
     */
    long TEN_MINUTES = 10 * 60 * 1000;

    /**
     * Saves all instances first so the saved copies carry their ids, then makes one synchronous
     * count call per instance over its whole range. A failed count is stored as a total of 0
     * because getTotalRecords swallows errors.
     */
    @Override
    public void createMigrationData(MigrationSetupRequest request) {
        // convert sang entity: MigrationInstance
        List<MigrationInstance> instances = request.getInstances().stream()
                .map(migrationInstance -> MigrationInstanceMapper.fromReqToEntity(migrationInstance, request))
                .toList();

        // lưu danh sách instance
        List<MigrationInstance> instancesSaved = migrationInstanceRepository.saveAll(instances);

        instancesSaved.forEach(instance -> {
            long totalCount = getTotalRecords(instance, instance.getStartDate(), instance.getEndDate());

            MigrationProgress migrationProgress = MigrationProgress.builder()
                    .instanceId(instance.getId())
                    .deploymentId(instance.getDeploymentId())
                    .totalRecords(totalCount)
                    .status("IN QUEUE")
                    .build();

            migrationProgressRepository.save(migrationProgress);
        });
    }

    /**
     * The shared date range is read from the first stored instance; with no instances the list is
     * empty and the dates are left unset.
     */
    @Override
    public MigrationSetupResponse getMigrationInstances() {

        List<MigrationInstance> migrationInstance = migrationInstanceRepository.findAll();

        if (CollectionUtils.isEmpty(migrationInstance)) {
            return MigrationSetupResponse.builder()
                    .instances(new ArrayList<>())
                    .build();
        }

        List<MigrationInstanceResponse> migrationInstanceResponses = migrationInstance.stream()
                .map(MigrationInstanceMapper::fromEntityToResp)
                .toList();

        return MigrationSetupResponse.builder()
                .instances(migrationInstanceResponses)
                .startDate(migrationInstance.getFirst().getStartDate())
                .endDate(migrationInstance.getFirst().getEndDate())
                .build();
    }

    @Override
    public List<MigrationProgressResponse> getAllMigrationProgress() {
        return migrationProgressRepository.findAll().stream()
                .map(MigrationProgressMapper::mapperToResponse)
                .toList();
    }

    /**
     * Migrates the single record at index record of the window and reports it as a Pair of success
     * and failure counts: (1,0) sent, (0,1) counted failure, (0,0) nothing counted. The HTTP
     * status is passed through, and execute stops the whole run for any non-2xx other than 429.
     */
    @Override
    public ResponseEntity<ResultDto> migrateToCMX(
            MigrationInstance instance, int record, long startDate, long endDate) {

        // The CMX key is cached per deployment id, and on a miss it is fetched from
        // urlCMX/console/MDCORE/{deploymentId}/regCode. Tasks that miss at the same time each
        // fetch it, one after another, because convertRegCodeCMX is synchronized.
        String apikeyCMX = apikeyCache.get(instance.getDeploymentId());

        if (apikeyCMX == null) {
            // gọi convert regcode cmx để lấy apikey
            StringBuilder uriCMX = new StringBuilder();
            uriCMX.append(instance.getUrlCMX())
                    .append("/")
                    .append("console")
                    .append("/")
                    .append("MDCORE")
                    .append("/")
                    .append(instance.getDeploymentId())
                    .append("/")
                    .append("regCode");

            ResponseEntity<String> resRegCode =
                    handleCallBackAPIService.convertRegCodeCMX(uriCMX.toString(), instance.getRegCode());

            // A failed conversion always arrives as 400, so it counts nothing here and interrupts
            // the run in execute.
            if (!resRegCode.getStatusCode().is2xxSuccessful())
                return ResponseEntity.status(resRegCode.getStatusCode())
                        .body(ResultDto.builder()
                                .result(Pair.of(0, 0))
                                .data(null)
                                .build());

            // The key comes back in the New-Api-Key response header.
            apikeyCMX = resRegCode.getHeaders().getFirst("New-Api-Key");
            apikeyCache.put(instance.getDeploymentId(), apikeyCMX);
        }

        // call API lấy report scan
        // A record the product rate-limits (429) counts as failed, so that its window is kept for retry
        ResponseEntity<ResultDto> responseReport = getReports(instance, record, startDate, endDate);
        // A 2xx reply without data means no scan exists at this index and counts nothing. A
        // non-2xx reply counts one failure: for example, a 429 returns (0,1) with status 429,
        // which execute tallies without stopping.
        if (!responseReport.getStatusCode().is2xxSuccessful()
                || responseReport.getBody().getData() == null)
            return ResponseEntity.status(responseReport.getStatusCode())
                    .body(ResultDto.builder()
                            .result(Pair.of(0, responseReport.getStatusCode().is2xxSuccessful() ? 0 : 1))
                            .data(null)
                            .build());

        // call API send file to CMX
        StringBuilder uriSendFile = new StringBuilder();
        uriSendFile
                .append(instance.getUrlCMX())
                .append("/")
                .append("console")
                .append("/")
                .append(instance.getDeploymentId())
                .append("/report/scan");

        // Up to three send attempts, 2000 ms apart, so a record waits at most 4000 ms in sleeps.
        ResponseEntity<String> sendFileRes = callWithRetry(
                uriSendFile.toString(), apikeyCMX, 3, 2000, responseReport.getBody()); // retry tối đa 3 lần

        // This is either the last CMX reply or the 503 fallback from callWithRetry, and its status
        // is returned so execute can decide whether to stop.
        if (!sendFileRes.getStatusCode().is2xxSuccessful())
            return ResponseEntity.status(sendFileRes.getStatusCode())
                    .body(ResultDto.builder()
                            .result(Pair.of(0, 1))
                            .data(null)
                            .build());

        return ResponseEntity.status(sendFileRes.getStatusCode())
                .body(ResultDto.builder()
                        .result(Pair.of(1, 0))
                        .data(null)
                        .build());
    }

    /**
     * Looks up one report with two GETs: a list call with first=record and size=1 to get that
     * scan's data_id, then the instance url plus /file/{data_id} for the report body. For example,
     * record 7 in window 300000..900000 asks for
     * first=7&size=1&starttime_from=300000&starttime_to=900000. The pair is always (0,0), and the
     * body, if any, travels in data.
     */
    private ResponseEntity<ResultDto> getReports(
            MigrationInstance instance, int record, long startDate, long endDate) {
        try {
            // Construct batch URL for data_id retrieval
            String batchUrl = new StringBuilder()
                    .append(instance.getUrl())
                    .append("/stat/log/scan")
                    .append("?first=")
                    .append(record)
                    .append("&size=")
                    .append(1)
                    .append("&starttime_from=")
                    .append(startDate)
                    .append("&starttime_to=")
                    .append(endDate)
                    .toString();

            ResponseEntity<String> batchResponse =
                    handleCallBackAPIService.methodGetFromProductCallBackAPI(batchUrl, instance.getApiKey());
            if (!batchResponse.getStatusCode().is2xxSuccessful())
                return ResponseEntity.status(batchResponse.getStatusCode())
                        .body(ResultDto.builder()
                                .result(Pair.of(0, 0))
                                .data(null)
                                .build());

            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(batchResponse.getBody());
            String dataIdRes = root.path("scans")
                    .path(0)
                    .path("data_id")
                    .asText(null);
            // asText(null) yields null when the list holds no scan at index 0, so an empty page
            // returns a 2xx with no data.
            if (dataIdRes == null)
                return ResponseEntity.status(batchResponse.getStatusCode())
                        .body(ResultDto.builder()
                                .result(Pair.of(0, 0))
                                .data(null)
                                .build());

            // gọi API lấy report scan
            StringBuilder uriGetFile = new StringBuilder();
            uriGetFile.append(instance.getUrl()).append("/").append("file").append("/").append(dataIdRes);

            ResponseEntity<String> responseReport =
                    handleCallBackAPIService.methodGetFromProductCallBackAPI(
                            uriGetFile.toString(), instance.getApiKey());
            if (!responseReport.getStatusCode().is2xxSuccessful())
                return ResponseEntity.status(responseReport.getStatusCode())
                        .body(ResultDto.builder()
                                .result(Pair.of(0, 0))
                                .data(null)
                                .build());

            return ResponseEntity.status(responseReport.getStatusCode())
                    .body(ResultDto.builder()
                            .result(Pair.of(0, 0))
                            .data(responseReport.getBody())
                            .build());

        } catch (JsonProcessingException e) {
            // An unparsable list body becomes an unchecked exception, which in execute marks the
            // run FAILED through the task's catch.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns at the first 2xx reply. A non-2xx reply or an exception is retried after delayMs
     * until maxRetries attempts are used. The last reply received is returned, or a 503 naming the
     * URL when every attempt threw.
     */
    private ResponseEntity<String> callWithRetry(
            String url, String apiKey, int maxRetries, long delayMs, ResultDto body) {
        ResponseEntity<String> res = null;
        for (int i = 1; i <= maxRetries; i++) {
            try {
                res = handleCallBackAPIService.sendReportToCMX(url, apiKey, body.getData());
                if (res.getStatusCode().is2xxSuccessful()) return res;
                if (i < maxRetries) Thread.sleep(delayMs);
            } catch (Exception e) {
                log.warn("Attempt {} failed: {}", i, e.getMessage());
                if (i < maxRetries) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops retrying so the caller can still
                        // see the interruption.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        // Nếu fail sau maxRetries → trả về res cuối cùng hoặc tạo 1 ResponseEntity fallback
        return res != null
                ? res
                : ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body("No response after " + maxRetries + " attempts for URL: " + url);
    }

    /**
     * Drops progress rows, retry rows and cached keys; the stored MigrationInstance rows stay.
     */
    @Override
    public void clearMigrationData() {
        migrationProgressRepository.deleteAll();
        migrationRetryRepository.deleteAll();
        apikeyCache.clear();
    }

    /**
     * Returns the working status, IN PROCESSING or FAILED; COMPLETED is only published in the end
     * event, never returned.
     */
    @Override
    public String execute(TaskContext context, MigrationInstance instance)
            throws InterruptedException, JsonProcessingException {

        // Gửi tiến trình bắt đầu
        AtomicReference<String> status = new AtomicReference<>("IN PROCESSING");

        // The total is read before any work so the start event can carry it.
        long totalRecordsStart = getTotalRecords(instance, instance.getStartDate(), instance.getEndDate());

        migrationProgressPublisher.publishProgress(
                instance.getDeploymentId(),
                0,
                0,
                instance.getStartDate(),
                instance.getEndDate(),
                status.get(),
                totalRecordsStart);

        long endDate = instance.getEndDate();
        AtomicLong totalFailed = new AtomicLong(0);
        ObjectMapper mapper = new ObjectMapper();

        // Windows run from newest to oldest. For example, start 0 and end 1500000 give
        // [900000,1500000], [300000,900000] and [0,300000]; endDate then becomes 0, which is not
        // greater than the start, and the loop ends. A stopped context also ends the loop before
        // the next window.
        while (isUnfinished(instance.getStartDate(), endDate) && context.isRunning()) {

            long startDate = getStartUtc(endDate, instance.getStartDate());
            long currentEndDate = endDate;

            // Only total_count is used from this list call.
            String uri = instance.getUrl()
                    + "/stat/log/scan?first=0&size=20&starttime_from=" + startDate + "&starttime_to="
                    + endDate + "&last_page=true";

            ResponseEntity<String> res =
                    handleCallBackAPIService.methodGetFromProductCallBackAPI(uri, instance.getApiKey());

            // Any non-2xx other than 429 has already published FAILED and saved a retry row, so
            // the loop just ends.
            if (checkInterruptProcess(instance, startDate, currentEndDate, res.getStatusCode(), status))
                break;

            // A rate-limited (429) list has no count: its window counts one failure and is kept for retry
            boolean rateLimited = !res.getStatusCode().is2xxSuccessful();
            JsonNode json = rateLimited ? mapper.createObjectNode() : mapper.readTree(res.getBody());

            int totalCount = json.path("total_count").asInt();

            // An empty window is skipped with no progress event and no retry row.
            if (totalCount == 0 && !rateLimited) {
                endDate = startDate;
                continue;
            }

            AtomicLong success = new AtomicLong(0L);
            // A rate-limited window has a count of 0, so no tasks run, and its single failure
            // causes the retry row below.
            AtomicLong failed = new AtomicLong(rateLimited ? 1L : 0L);
            totalFailed.addAndGet(failed.get());
            // Five permits per window cap in-flight migrateToCMX calls at five, although each
            // index gets its own virtual thread.
            Semaphore limiter = new Semaphore(5);

            // Closing the executor waits for every submitted task, so the window's counters are
            // final before the retry and progress steps. Tasks that start after a failure return
            // null at their status check instead of migrating.
            try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {

                List<Future<Pair<Integer, Integer>>> futures =
                        IntStream.range(0, totalCount).mapToObj(r -> executor.submit(() -> {
                            // The permit is acquired before the try, so the release in finally
                            // runs only for a permit actually held.
                            limiter.acquire();
                            try {
                                context.waitIfPaused();
                                // A stopped context or a run already FAILED skips the record
                                // without calling migrateToCMX.
                                if (!context.isRunning() || "FAILED".equals(status.get())) return null;

                                ResponseEntity<ResultDto> result =
                                        migrateToCMX(instance, r, startDate, currentEndDate); // lấy từng record

                                // checkInterruptProcess is synchronized, so only the first failing
                                // task publishes FAILED and saves a retry row; later tasks see
                                // FAILED and stop at once.
                                if (checkInterruptProcess(
                                        instance, startDate, currentEndDate, result.getStatusCode(), status)) {
                                    // dừng process
                                    status.set("FAILED");
                                    return null;
                                }

                                // The pair feeds both this window's counters and the run-wide
                                // totalFailed used for the final status.
                                Pair<Integer, Integer> rs = result.getBody().getResult();
                                success.addAndGet(rs.getFirst());
                                failed.addAndGet(rs.getSecond());
                                totalFailed.addAndGet(rs.getSecond());
                                return rs;
                            } catch (Exception e) {
                                // Marks the run failed and rethrows so the matching future reports
                                // the error.
                                status.set("FAILED");
                                throw e;
                            } finally {
                                limiter.release();
                            }
                        })).toList();

                // Futures are checked in submission order and the check stops at the first
                // failure, while closing the executor still waits for the remaining tasks.
                for (Future<Pair<Integer, Integer>> f : futures) {
                    try {
                        f.get();
                        if ("FAILED".equals(status.get()) || !context.isRunning()) break;
                    } catch (Exception e) {
                        status.set("FAILED");
                        break;
                    }
                }
            }

            // Nếu có data_id lỗi → lưu lại retry
            if (failed.get() > 0) {
                // endDate still equals this window's end here, so the row covers exactly the
                // window that had failures.
                migrationRetryRepository.save(MigrationRetry.builder()
                        .deploymentId(instance.getDeploymentId())
                        .url(instance.getUrl())
                        .apiKey(instance.getApiKey())
                        .startDate(startDate)
                        .endDate(endDate)
                        .regCode(instance.getRegCode())
                        .urlCMX(instance.getUrlCMX())
                        .build());
            }

            // Per-window event with that window's counts; its total is 0 because only the start
            // and end events carry one.
            migrationProgressPublisher.publishProgress(
                    instance.getDeploymentId(),
                    success.get(),
                    failed.get(),
                    startDate,
                    endDate,
                    status.get(),
                    0);

            // The next window ends where this one began.
            endDate = startDate;
        }

        // The end event re-reads the total and reports COMPLETED only when no record failed and
        // the run never reached FAILED.
        long totalRecordsEnd = getTotalRecords(instance, instance.getStartDate(), instance.getEndDate());

        migrationProgressPublisher.publishProgress(
                instance.getDeploymentId(),
                0,
                0,
                instance.getStartDate(),
                instance.getEndDate(),
                (totalFailed.get() == 0 && !"FAILED".equals(status.get())) ? "COMPLETED" : "FAILED",
                totalRecordsEnd);

        // clear cache sau khi hoàn thành
        apikeyCache.clear();

        return status.get();
    }

    /**
     * Reads total_count for a range; a non-2xx reply, bad JSON or any other error is logged and
     * gives 0, as does a reply without total_count.
     */
    private long getTotalRecords(MigrationInstance instance, long startDate, long endDate) {
        try {
            String url = instance.getUrl()
                    + "/stat/log/scan?first=0&size=20&starttime_from=" + startDate + "&starttime_to=" + endDate
                    + "&last_page=true";
            ResponseEntity<String> resEnd =
                    handleCallBackAPIService.methodGetFromProductCallBackAPI(url, instance.getApiKey());

            if (!resEnd.getStatusCode().is2xxSuccessful()) {
                log.warn("Failed to get total records from {}: status={}, body={}", url, resEnd.getStatusCode(), resEnd.getBody());
                return 0L;
            }

            JsonNode json = new ObjectMapper().readTree(resEnd.getBody());
            return json.path("total_count").asLong(0);
        } catch (JsonProcessingException e) {
            log.error("Error parsing total records JSON: {}", e.getMessage());
            return 0L;
        } catch (Exception e) {
            log.error("Error calling getTotalRecords for {}: {}", instance.getUrl(), e.getMessage());
            return 0L;
        }
    }

    /**
     * A 429 is not treated as an interruption, so rate-limited calls only count as failures. Any
     * other non-2xx publishes FAILED and saves a retry row from the instance start to the given
     * end, which covers the failing window and every older one not yet done. For example, instance
     * start 0 and failing window [300000,900000] save [0,900000].
     */
    public synchronized boolean checkInterruptProcess(
            MigrationInstance instance,
            long startDate,
            long endDate,
            HttpStatusCode statusCode,
            AtomicReference<String> status) {

        // Nếu đã FAILED trước đó thì dừng luôn
        if ("FAILED".equals(status.get())) return true;

        if (!statusCode.is2xxSuccessful() && statusCode != HttpStatus.TOO_MANY_REQUESTS) {
            // Đổi trạng thái sang FAILED
            migrationProgressPublisher.publishProgress(
                    instance.getDeploymentId(),
                    0,
                    0,
                    startDate,
                    endDate,
                    "FAILED",
                    0);

            // Lưu retry
            migrationRetryRepository.save(MigrationRetry.builder()
                    .deploymentId(instance.getDeploymentId())
                    .url(instance.getUrl())
                    .apiKey(instance.getApiKey())
                    .startDate(instance.getStartDate())
                    .endDate(endDate)
                    .regCode(instance.getRegCode())
                    .urlCMX(instance.getUrlCMX())
                    .build());

            status.set("FAILED");
            return true;
        }
        return false;
    }

    /**
     * Clamps the window start to the instance start. For example, end 900000 and start 500000 give
     * max(300000, 500000) = 500000, a shorter final window.
     */
    public long getStartUtc(long endDate, long startDate) {
        return Math.max(endDate - TEN_MINUTES, startDate);
    }

    /**
     * The test is strictly greater, so an equal start and end yield no window at all.
     */
    public boolean isUnfinished(long startDate, long endDate) {
        return endDate > startDate;
    }

}
