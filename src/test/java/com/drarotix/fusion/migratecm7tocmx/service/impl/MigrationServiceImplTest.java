/*
 * Unit tests of MigrationServiceImpl.execute over one instance that spans 25 minutes. The HTTP
 * calls, the retry repository and the progress publisher are mocked, and so is the TaskContext,
 * whose isRunning follows a flag. Each test supplies a product answer for each URI. The recorded
 * URIs show which ten-minute windows were walked, the captured saves show which spans were kept
 * for retry, and the verified publish calls show the progress that was reported.
 */
package com.drarotix.fusion.migratecm7tocmx.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.drarotix.fusion.migratecm7tocmx.cache.ApikeyCache;
import com.drarotix.fusion.migratecm7tocmx.event.MigrationProgressPublisher;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationInstanceRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationProgressRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationRetryRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationInstance;
import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationRetry;
import com.drarotix.fusion.migratecm7tocmx.service.HandleCallBackAPIService;
import com.drarotix.fusion.migratecm7tocmx.service.TaskContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class MigrationServiceImplTest {
    static final long MINUTE = 60_000L;
    static final long START = 1796083200000L;

    final HandleCallBackAPIService api = mock(HandleCallBackAPIService.class);
    final MigrationRetryRepository retries = mock(MigrationRetryRepository.class);
    final MigrationProgressPublisher publisher = mock(MigrationProgressPublisher.class);
    /**
     * ApikeyCache is the only collaborator that is not a mock.
     */
    final MigrationServiceImpl service = new MigrationServiceImpl(mock(MigrationInstanceRepository.class), api,
            mock(MigrationProgressRepository.class), new ApikeyCache(), retries, publisher);
    final TaskContext context = mock(TaskContext.class);
    /**
     * Spans START to START+25 min; JUnit builds a new test object for each method, so one test's
     * setEndDate does not leak into another.
     */
    final MigrationInstance instance = MigrationInstance.builder().deploymentId("d1").url("http://product")
            .apiKey("k").startDate(START).endDate(START + 25 * MINUTE).regCode("r").urlCMX("http://cmx").build();
    /**
     * A concurrent list, so product calls from any thread the service uses are kept in the order
     * they arrive.
     */
    final List<String> productCalls = new CopyOnWriteArrayList<>();
    /**
     * Read by context.isRunning() on every call; a test flips it to act out a stop.
     */
    final AtomicBoolean running = new AtomicBoolean(true);

    // Answers the product's calls with what product(uri) gives, and records each uri
    void product(Function<String, ResponseEntity<String>> answer) {
        // The first argument is the request URI, recorded before the answer is built.
        when(api.methodGetFromProductCallBackAPI(anyString(), anyString())).thenAnswer(call -> {
            productCalls.add(call.getArgument(0));
            return answer.apply(call.getArgument(0));
        });
        when(context.isRunning()).thenAnswer(call -> running.get());
    }

    /**
     * The paged list query for one window, with first=0, size=20 and last_page=true; from and to
     * are in ms.
     */
    static String window(long from, long to) {
        return "http://product/stat/log/scan?first=0&size=20&starttime_from=" + from + "&starttime_to=" + to + "&last_page=true";
    }

    @Test
    void walksTenMinuteWindowsBackFromEndDateToStartDate() throws Exception {
        product(uri -> ResponseEntity.ok("{\"total_count\": 0}"));

        // With no scans anywhere, the result is IN PROCESSING.
        assertThat(service.execute(context, instance)).isEqualTo("IN PROCESSING");

        long end = START + 25 * MINUTE;
        // In minutes after START, the walk goes back from endDate in 10-minute steps and clips the
        // last one: 25 minutes gives [15,25], [5,15], then [0,5], which is only 5 minutes long,
        // between two whole-range queries.
        assertThat(productCalls).containsExactly(
                window(START, end), // total of the range
                window(START + 15 * MINUTE, end),
                window(START + 5 * MINUTE, START + 15 * MINUTE),
                window(START, START + 5 * MINUTE),
                window(START, end));
    }

    @Test
    void aStopEndsTheWalk() throws Exception {
        product(uri -> {
            // running turns false when window [15,25] (minutes after START) is fetched, so the
            // walk ends before [5,15]; on the opening total query it stays true.
            running.set(!uri.equals(window(START + 15 * MINUTE, START + 25 * MINUTE)));
            return ResponseEntity.ok("{\"total_count\": 0}");
        });

        service.execute(context, instance);

        assertThat(productCalls).doesNotContain(window(START + 5 * MINUTE, START + 15 * MINUTE));
    }

    @Test
    void aFailedWindowIsRecordedForRetry() throws Exception {
        // The product stops answering at the second window: the rest of the range, down to the
        // instance's start, is kept
        product(uri -> uri.equals(window(START + 5 * MINUTE, START + 15 * MINUTE))
                ? ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body("down")
                : ResponseEntity.ok("{\"total_count\": 0}"));

        service.execute(context, instance);

        // The kept span runs from the instance's start to the end of the failed window, [START,
        // START+15 min].
        assertThat(savedRetry().getStartDate()).isEqualTo(START);
        assertThat(savedRetry().getEndDate()).isEqualTo(START + 15 * MINUTE);
        assertThat(productCalls).doesNotContain(window(START, START + 5 * MINUTE));
        // The failure is published over the whole range with zero counts.
        verify(publisher).publishProgress("d1", 0, 0, START, START + 25 * MINUTE, "FAILED", 0);
    }

    @Test
    void aRecordCmxRateLimitsIsCountedFailedAndItsWindowKept() throws Exception {
        // One scan, in the first window walked; CMX answers 429 to each of the three tries
        instance.setEndDate(START + 15 * MINUTE);
        // With the end moved to START+15 min, the total query and window [5,15] each list s1, and
        // window [0,5] lists nothing.
        product(uri -> uri.contains("/file/") ? ResponseEntity.ok("{\"data_id\": \"s1\"}")
                : uri.equals(window(START, START + 5 * MINUTE)) ? ResponseEntity.ok("{\"total_count\": 0}")
                : ResponseEntity.ok("{\"total_count\": 1, \"scans\": [{\"data_id\": \"s1\"}]}"));
        // CMX hands out cmx-key, which every send has to carry.
        when(api.convertRegCodeCMX(anyString(), anyString()))
                .thenReturn(ResponseEntity.ok().header("New-Api-Key", "cmx-key").body(""));
        when(api.sendReportToCMX(anyString(), anyString(), anyString()))
                .thenReturn(ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body("slow down"));

        service.execute(context, instance);

        // Three tries of the one report, each with the CMX URL built from urlCMX and the
        // deployment, the issued key and the report body.
        verify(api, times(3)).sendReportToCMX("http://cmx/console/d1/report/scan", "cmx-key", "{\"data_id\": \"s1\"}");
        // Only the window that holds the failed record, [5,15], is kept.
        assertThat(savedRetry().getStartDate()).isEqualTo(START + 5 * MINUTE);
        assertThat(savedRetry().getEndDate()).isEqualTo(START + 15 * MINUTE);
        // The window's event carries 1 in the third argument and stays IN PROCESSING; the final
        // FAILED event carries 1 in the last argument.
        verify(publisher).publishProgress("d1", 0, 1, START + 5 * MINUTE, START + 15 * MINUTE, "IN PROCESSING", 0);
        verify(publisher).publishProgress("d1", 0, 0, START, START + 15 * MINUTE, "FAILED", 1);
    }

    @Test
    void windowsAndRecordsTheProductRateLimitsAreKeptForRetry() throws Exception {
        // The list of the first window is refused; in the second, the one scan's report is
        product(uri -> uri.equals(window(START + 15 * MINUTE, START + 25 * MINUTE)) || uri.contains("/file/")
                ? ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body("Too many requests")
                : uri.equals(window(START + 5 * MINUTE, START + 15 * MINUTE)) || uri.contains("size=1&")
                ? ResponseEntity.ok("{\"total_count\": 1, \"scans\": [{\"data_id\": \"s1\"}]}")
                : ResponseEntity.ok("{\"total_count\": 0}"));
        when(api.convertRegCodeCMX(anyString(), anyString()))
                .thenReturn(ResponseEntity.ok().header("New-Api-Key", "cmx-key").body(""));

        service.execute(context, instance);

        ArgumentCaptor<MigrationRetry> saved = ArgumentCaptor.forClass(MigrationRetry.class);
        // Two saves in walk order: first the window whose list was refused, [15,25], then the
        // window whose report was refused, [5,15].
        verify(retries, times(2)).save(saved.capture());
        assertThat(saved.getAllValues()).extracting(MigrationRetry::getStartDate, MigrationRetry::getEndDate)
                .containsExactly(tuple(START + 15 * MINUTE, START + 25 * MINUTE), tuple(START + 5 * MINUTE, START + 15 * MINUTE));
        // Unlike the 503 above, a 429 from the product does not end the walk: window [0,5] is
        // still fetched.
        assertThat(productCalls).contains(window(START, START + 5 * MINUTE));
        // The run still ends FAILED over the whole range.
        verify(publisher).publishProgress("d1", 0, 0, START, START + 25 * MINUTE, "FAILED", 0);
    }

    /**
     * verify with no count demands exactly one save, and the captured retry has to carry the
     * instance's deploymentId and urlCMX.
     */
    private MigrationRetry savedRetry() {
        ArgumentCaptor<MigrationRetry> saved = ArgumentCaptor.forClass(MigrationRetry.class);
        verify(retries).save(saved.capture());
        assertThat(saved.getValue().getDeploymentId()).isEqualTo("d1");
        assertThat(saved.getValue().getUrlCMX()).isEqualTo("http://cmx");
        return saved.getValue();
    }
}
