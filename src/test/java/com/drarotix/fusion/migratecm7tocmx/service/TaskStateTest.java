package com.drarotix.fusion.migratecm7tocmx.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.drarotix.fusion.migratecm7tocmx.event.MigrationProgressPublisher;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationInstanceRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationRetryRepository;
import com.drarotix.fusion.migratecm7tocmx.service.impl.PausedState;
import com.drarotix.fusion.migratecm7tocmx.service.impl.RetryAllState;
import com.drarotix.fusion.migratecm7tocmx.service.impl.RunningState;
import com.drarotix.fusion.migratecm7tocmx.service.impl.StoppedState;

import org.junit.jupiter.api.Test;

class TaskStateTest {
    final TaskContext context = new TaskContext(mock(MigrationInstanceRepository.class), mock(MigrationService.class),
            mock(MigrationRetryRepository.class), mock(MigrationProgressPublisher.class),
            mock(HandleCallBackAPIService.class));

    // A worker that runs until it is interrupted
    Thread worker() {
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
        context.setState(new RunningState());
        context.pause();
        assertThat(context.getState()).isInstanceOf(PausedState.class);
        assertThat(context.isPaused()).isTrue();
        context.resume();
        assertThat(context.getState()).isInstanceOf(RunningState.class);
        assertThat(context.isPaused()).isFalse();

        context.setState(new RetryAllState());
        context.pause();
        assertThat(context.getState()).isInstanceOf(PausedState.class);
        context.resume();
        assertThat(context.getState()).isInstanceOf(RetryAllState.class);
        assertThat(context.isPaused()).isFalse();
    }

    @Test
    void stopFromEachState() throws InterruptedException {
        for (TaskState from : new TaskState[] {new RunningState(), new PausedState()}) {
            Thread worker = worker();
            context.setState(from);
            context.stop();
            worker.join(5_000);
            assertThat(worker.isAlive()).isFalse();
            assertThat(context.isStopped()).isTrue();
            assertThat(context.isRunning()).isFalse();
        }

        // RetryAll only ends the loop: its worker sets StoppedState when it leaves
        context.setState(new RetryAllState());
        context.setRunning(true);
        context.setPaused(true);
        context.stop();
        assertThat(context.isRunning()).isFalse();
        assertThat(context.isPaused()).isFalse();
        assertThat(context.isStopped()).isFalse();

        context.setState(new StoppedState());
        context.stop();
        assertThat(context.isStopped()).isTrue();
    }
}
