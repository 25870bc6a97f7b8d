/*
 * Spring Data repository for progress documents that also exposes the partial-update operations
 * declared in the extension interface.
 */
package com.drarotix.fusion.migratecm7tocmx.repository;

import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationProgress;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MigrationProgressRepository extends MongoRepository<MigrationProgress, ObjectId>, MigrationProgressRepositoryExtend {
    /**
     * Derived query on deploymentId that returns null when no document matches.
     */
    MigrationProgress findByDeploymentId(String deploymentId);
}
