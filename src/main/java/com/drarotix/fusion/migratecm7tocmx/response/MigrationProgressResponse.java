/*
 * Progress report for one deployment, with total, migrated and failed record counts, the last
 * migrated date and a status string.
 */
package com.drarotix.fusion.migratecm7tocmx.response;

import lombok.Data;

@Data
public class MigrationProgressResponse {

    private String deploymentId;
    private long totalRecords;
    private long migrateRecords;
    private long failedRecords;
    private long lastDateMigrated;
    private String status;
}
