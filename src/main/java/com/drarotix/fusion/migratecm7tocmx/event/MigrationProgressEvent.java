/*
 * Immutable snapshot of one deployment's progress, carried from MigrationProgressPublisher to
 * MigrationProgressListener. The listener reads zero counts, a zero total and a null status as "no
 * change", so one event can update just one part of the stored progress.
 */
package com.drarotix.fusion.migratecm7tocmx.event;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class MigrationProgressEvent {
    private final String deploymentId;
    private final long successCount;
    private final long failedCount;
    private final long startDate;
    private final long endDate;
    private final String status;
    private final long totalRecords;

    public MigrationProgressEvent(
            String deploymentId,
            long successCount,
            long failedCount,
            long startDate,
            long endDate,
            String status,
            long totalRecords
    ) {
        this.deploymentId = deploymentId;
        this.successCount = successCount;
        this.failedCount = failedCount;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
        this.totalRecords = totalRecords;
    }
}
