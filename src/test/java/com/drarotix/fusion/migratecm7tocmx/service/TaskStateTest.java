/*
 * Unit tests of TaskContext's transitions, built without Spring from mocked repositories, service,
 * publisher and API service. They check that resume returns to whichever state was paused, that
 * stop ends the worker from each live state, and that a worker finishing its item after a stop and
 * a new start leaves the new run's state alone.
 */
package com.drarotix.fusion.migratecm7tocmx.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.drarotix.fusion.migratecm7tocmx.event.MigrationProgressPublisher;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationInstanceRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationRetryRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationInstance;
import com.drarotix.fusion.migratecm7tocmx.service.impl.PausedState;
import com.drarotix.fusion.migratecm7tocmx.service.impl.RetryAllState;
import com.drarotix.fusion.migratecm7tocmx.service.impl.RunningState;
import com.drarotix.fusion.migratecm7tocmx.service.impl.StoppedState;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class TaskStateTest {
    /**
     * Kept as a field so the last test can make findAll return one instance.
     */
    final MigrationInstanceRepository instances = mock(MigrationInstanceRepository.class);
    final MigrationService service = mock(MigrationService.class);
    final TaskContext context = new TaskContext(instances, service,
            mock(MigrationRetryRepository.class), mock(MigrationProgressPublisher.class),
            mock(HandleCallBackAPIService.class));

    // A worker that runs until it is interrupted
    Thread worker() {
        // Sleeps a minute, so within the tests' 5 s joins only an interrupt can end it; it is
        // registered as the context's worker and marked running.
        Thread worker = new Thread(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                // ends
            }
        });
        worker.start();
        context.setWorker(worker);
        context.setRunning(true);
        return worker;
    }

    @Test
    void pauseThenResumeReturnsToTheStateThatWasPaused() {
        // Pausing RetryAllState has to resume into RetryAllState, not RunningState.
        context.setState(new RetryAllState());
        context.pause();
        assertThat(context.getState()).isInstanceOf(PausedState.class);
        context.resume();
        assertThat(context.getState()).isInstanceOf(RetryAllState.class);
        assertThat(context.isPaused()).isFalse();

        context.setState(new RunningState());
        context.pause();
        assertThat(context.getState()).isInstanceOf(PausedState.class);
        assertThat(context.isPaused()).isTrue();
        context.resume();
        assertThat(context.getState()).isInstanceOf(RunningState.class);
        assertThat(context.isPaused()).isFalse();
    }

    @Test
    void stopFromEachState() throws InterruptedException {
        // Each state except StoppedState, with a fresh worker started for each pass.
        for (TaskState from : new TaskState[] {new RunningState(), new PausedState(), new RetryAllState()}) {
            Thread worker = worker();
            context.setState(from);
            context.stop();
            worker.join(5_000);
            assertThat(worker.isAlive()).isFalse();
            assertThat(context.isStopped()).isTrue();
            assertThat(context.isRunning()).isFalse();
        }

        // Stopping a context that is already stopped leaves it stopped without error.
        context.setState(new StoppedState());
        context.stop();
        assertThat(context.isStopped()).isTrue();
    }

    @Test
    void aWorkerStoppedMidItemLeavesTheNextRunToTheNextWorker() throws Exception {
        // Like a record under way, the item goes on to its end through the interrupt of a stop
        CountDownLatch inItem = new CountDownLatch(1);
        CountDownLatch itemEnds = new CountDownLatch(1);
        // One stored instance for the worker to hand to execute.
        when(instances.findAll()).thenReturn(List.of(new MigrationInstance()));
        // The answer swallows interrupts and keeps waiting, so the old worker outlives the stop
        // until itemEnds opens.
        when(service.execute(any(), any())).thenAnswer(call -> {
            inItem.countDown();
            while (true) {
                try {
                    itemEnds.await();
                    return "COMPLETED";
                } catch (InterruptedException e) {
                    // goes on
                }
            }
        });
        context.start();
        inItem.await();
        // Held so its end can be awaited after the new worker has replaced it.
        Thread old = context.getWorker();
        context.stop();
        // The new run starts while the old worker is still inside execute.
        context.start();

        itemEnds.countDown();
        old.join(5_000);
        assertThat(old.isAlive()).isFalse();
        // The old worker's late end must not reset the state or clear running for the new run.
        assertThat(context.getState()).isInstanceOf(RunningState.class);
        assertThat(context.isRunning()).isTrue();
        // Stops the new worker so it does not outlive the test.
        context.stop();
    }
}
