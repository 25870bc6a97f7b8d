/*
 * Handles the retry-all phase. Start and resume are no-ops. Pause saves this instance as the
 * previous state, so PausedState.resume can come back to it. Stop halts the worker and moves to
 * StoppedState.
 */
package com.drarotix.fusion.migratecm7tocmx.service.impl;

import com.drarotix.fusion.migratecm7tocmx.service.TaskContext;
import com.drarotix.fusion.migratecm7tocmx.service.TaskState;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RetryAllState implements TaskState {
  @Override public void start(TaskContext context) {

  }

  @Override public void pause(TaskContext context) {
    context.setPaused(true);
    context.setPreviousState(this);
    context.setState(new PausedState());
    log.info("RetryAll paused.");
  }

  @Override public void resume(TaskContext context) {

  }

  @Override public void stop(TaskContext context) {
    context.stopWorker();
    context.setState(new StoppedState());
    log.info("RetryAll stopped.");
  }
}
