/*
 * Idle phase in which only start acts. It launches the worker through the context and switches to
 * a new RunningState, while pause, resume and stop only log.
 */
package com.drarotix.fusion.migratecm7tocmx.service.impl;

import com.drarotix.fusion.migratecm7tocmx.service.TaskContext;
import com.drarotix.fusion.migratecm7tocmx.service.TaskState;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StoppedState implements TaskState {
  @Override
  public void start(TaskContext context) {
    log.info("Starting task...");
    context.startWorker();
    // The state changes only after startWorker returns, so if startWorker throws, the context
    // stays in StoppedState.
    context.setState(new RunningState());
  }

  @Override
  public void pause(TaskContext context) {
    log.info("Cannot pause, task not running");
  }

  @Override
  public void resume(TaskContext context) {
    log.info("Cannot resume, task not running");
  }

  @Override
  public void stop(TaskContext context) {
    log.info("Already stopped");
  }
}
