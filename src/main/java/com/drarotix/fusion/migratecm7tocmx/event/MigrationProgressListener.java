/*
 * Writes progress events to MigrationProgressRepository on a separate thread, because @Async
 * detaches handling from the publisher. Each event can trigger up to three independent updates,
 * one each for counts, status and total.
 */
package com.drarotix.fusion.migratecm7tocmx.event;

import com.drarotix.fusion.migratecm7tocmx.repository.MigrationProgressRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MigrationProgressListener {

    private final MigrationProgressRepository migrationProgressRepository;

    @Async
    @EventListener
    public void handleMigrationProgress(MigrationProgressEvent event) {
        log.info("Received progress event: {}", event);
        try {

            // An event with success 0 and failed 0 skips this update, so a status-only event
            // leaves counts and start date untouched.
            if (event.getSuccessCount() != 0 || event.getFailedCount() != 0) {
                migrationProgressRepository.updateProgress(
                        event.getDeploymentId(),
                        event.getSuccessCount(),
                        event.getFailedCount(),
                        event.getStartDate());
            }

            if (event.getStatus() != null) {
                migrationProgressRepository.updateStatus(
                        event.getDeploymentId(),
                        event.getStatus());
            }

            // Zero means "not set", so a total of 0 is never written.
            if (event.getTotalRecords() != 0) {
                migrationProgressRepository.updateTotalRecords(
                        event.getDeploymentId(),
                        event.getTotalRecords());
            }

        } catch (Exception e) {
            // The error is logged and swallowed; the publisher never learns of it, and any update
            // made before the failure stays in place.
            log.error("Failed to handle migration event: {}", event, e);
        }
    }

}
