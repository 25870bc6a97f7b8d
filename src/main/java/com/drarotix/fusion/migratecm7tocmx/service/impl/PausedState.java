/*
 * Implements the paused phase of the task state machine. Start and pause only log. Resume returns
 * to the state that the pausing state saved in the context. Stop halts the worker and moves to a
 * new StoppedState.
 */
package com.drarotix.fusion.migratecm7tocmx.service.impl;

import com.drarotix.fusion.migratecm7tocmx.service.TaskContext;
import com.drarotix.fusion.migratecm7tocmx.service.TaskState;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PausedState implements TaskState {
  @Override
  public void start(TaskContext context) {
    log.info("Already started, currently paused");
  }

  @Override
  public void pause(TaskContext context) {
    log.info("Already paused");
  }

  @Override
  public void resume(TaskContext context) {
    context.setPaused(false);
    TaskState prev = context.getPreviousState();
    // The paused flag is cleared on both branches. When no previous state was saved, a new
    // RunningState is used, so resume always leaves the paused phase.
    if (prev != null) {
      context.setState(prev);
      log.info("Resuming previous state: " + prev.getClass().getSimpleName());
    } else {
      context.setState(new RunningState());
      log.info("Resuming default RunningState.");
    }
  }

  @Override
  public void stop(TaskContext context) {
    log.info("Stopping from paused...");
    context.stopWorker();
    context.setState(new StoppedState());
  }
}
