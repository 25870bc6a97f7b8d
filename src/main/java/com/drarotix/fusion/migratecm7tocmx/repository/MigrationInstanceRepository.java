/*
 * Spring Data MongoDB repository that provides standard CRUD operations for migration instance
 * documents keyed by ObjectId.
 */
package com.drarotix.fusion.migratecm7tocmx.repository;

import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationInstance;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MigrationInstanceRepository extends MongoRepository<MigrationInstance, ObjectId> {
}
