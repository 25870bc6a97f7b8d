/*
 * Declares the four lifecycle operations each state applies to a TaskContext.
 */
package com.drarotix.fusion.migratecm7tocmx.service;

public interface TaskState {
    void start(TaskContext context);
    void pause(TaskContext context);
    void resume(TaskContext context);
    void stop(TaskContext context);
}
