/*
 * Declares in-place updates to a progress document found by deployment ID, so callers can change
 * fields without loading the document first.
 */
package com.drarotix.fusion.migratecm7tocmx.repository;

public interface MigrationProgressRepositoryExtend {
    void updateProgress(String deploymentId, long migrateRecords, long failedRecords, long lastDateMigrated);

    void updateStatus(String deploymentId, String status);

    void updateTotalRecords(String deploymentId, long totalRecords);
}
