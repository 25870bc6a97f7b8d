/*
 * Copies a stored migration progress record field by field into its response form.
 */
package com.drarotix.fusion.migratecm7tocmx.mapper;

import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationProgress;
import com.drarotix.fusion.migratecm7tocmx.response.MigrationProgressResponse;

public class MigrationProgressMapper {

    /**
     * Counts, the last-migrated value and the status are copied unchanged. A null argument throws
     * NullPointerException, because nothing checks it before its getters are called.
     */
    public static MigrationProgressResponse mapperToResponse(MigrationProgress migrationProgress) {
        MigrationProgressResponse response = new MigrationProgressResponse();
        response.setDeploymentId(migrationProgress.getDeploymentId());
        response.setTotalRecords(migrationProgress.getTotalRecords());
        response.setMigrateRecords(migrationProgress.getMigrateRecords());
        response.setFailedRecords(migrationProgress.getFailedRecords());
        response.setLastDateMigrated(migrationProgress.getLastDateMigrated());
        response.setStatus(migrationProgress.getStatus());
        return response;
    }
    
}
