/*
 * Spring Data MongoDB repository for retry documents, with a derived lookup of every retry for one
 * deployment.
 */
package com.drarotix.fusion.migratecm7tocmx.repository;

import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationRetry;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MigrationRetryRepository extends MongoRepository<MigrationRetry, ObjectId> {
    /**
     * Returns an empty list, not null, when no retry has this deploymentId.
     */
    List<MigrationRetry> findByDeploymentId(String deploymentId);
}
