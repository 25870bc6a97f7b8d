/*
 * Spring Data MongoDB repository that offers only the inherited CRUD operations for task documents
 * keyed by ObjectId.
 */
package com.drarotix.fusion.migratecm7tocmx.repository;

import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationTask;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface MigrationTaskRepository extends MongoRepository<MigrationTask, ObjectId> {

}
