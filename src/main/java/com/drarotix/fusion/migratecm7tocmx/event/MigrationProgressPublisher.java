/*
 * Wraps progress values in a MigrationProgressEvent and passes it to Spring's
 * ApplicationEventPublisher, which delivers it to MigrationProgressListener. Because that listener
 * is @Async, publishProgress returns without waiting for the database updates.
 */
package com.drarotix.fusion.migratecm7tocmx.event;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MigrationProgressPublisher {

    private final ApplicationEventPublisher publisher;

    public void publishProgress(
            String deploymentId,
            long success,
            long failed,
            long startDate,
            long endDate,
            String status,
            long totalRecords) {
        MigrationProgressEvent event = new MigrationProgressEvent(
                deploymentId,
                success,
                failed,
                startDate,
                endDate,
                status,
                totalRecords);
        log.debug("Publishing migration progress event: {}", event);
        // Pass 0 for the counts or total, and null for status, to leave those stored values
        // unchanged.
        publisher.publishEvent(event);
    }
}
