/*
 * Implements the progress partial updates with MongoTemplate. Each method matches documents by
 * deploymentId and applies its update to the first match only. Spring Data finds this class by its
 * Impl suffix and merges these methods into the progress repository.
 */
package com.drarotix.fusion.migratecm7tocmx.repository.impl;

import com.drarotix.fusion.migratecm7tocmx.repository.MigrationProgressRepositoryExtend;
import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationProgress;

import lombok.RequiredArgsConstructor;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
public class MigrationProgressRepositoryExtendImpl implements MigrationProgressRepositoryExtend {
    private final MongoTemplate mongoTemplate;

    @Override
    public void updateProgress(String deploymentId, long success, long failed, long lastDateMigrated) {
        Query query = new Query(Criteria.where("deploymentId").is(deploymentId));
        Update update = new Update()
                .inc("migrateRecords", success)
                .inc("failedRecords", failed)
                .set("lastDateMigrated", lastDateMigrated);
        // When no document has this deploymentId, nothing is written, because updateFirst never
        // inserts.
        mongoTemplate.updateFirst(query, update, MigrationProgress.class);
    }

    @Override
    public void updateStatus(String deploymentId, String status) {
        Query query = new Query(Criteria.where("deploymentId").is(deploymentId));
        Update update = new Update().set("status", status);
        mongoTemplate.updateFirst(query, update, MigrationProgress.class);
    }

    @Override
    public void updateTotalRecords(String deploymentId, long totalRecords) {
        Query query = new Query(Criteria.where("deploymentId").is(deploymentId));
        // Replaces the stored total instead of adding to it, so calling this again resets the
        // value.
        Update update = new Update().set("totalRecords", totalRecords);
        mongoTemplate.updateFirst(query, update, MigrationProgress.class);
    }
}
