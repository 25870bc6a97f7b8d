/*
 * Represents an active task. Pause sets the paused flag and saves this instance as the previous
 * state before switching to PausedState, which later restores it. Stop halts the worker and
 * switches to a new StoppedState.
 */
package com.drarotix.fusion.migratecm7tocmx.service.impl;

import com.drarotix.fusion.migratecm7tocmx.service.TaskContext;
import com.drarotix.fusion.migratecm7tocmx.service.TaskState;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RunningState implements TaskState {
  @Override
  public void start(TaskContext context) {
    log.info("Already running");
  }

  @Override
  public void pause(TaskContext context) {
    log.info("Pausing...");
    context.setPaused(true);
    context.setPreviousState(this);
    context.setState(new PausedState());
  }

  @Override
  public void resume(TaskContext context) {
    log.info("Already running");
  }

  @Override
  public void stop(TaskContext context) {
    log.info("Stopping...");
    context.stopWorker();
    context.setState(new StoppedState());
  }
}
