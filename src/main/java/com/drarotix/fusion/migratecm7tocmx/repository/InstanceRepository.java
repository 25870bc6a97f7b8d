/*
 * Spring Data MongoDB repository that gives standard CRUD access to instance documents keyed by
 * ObjectId.
 */
package com.drarotix.fusion.migratecm7tocmx.repository;

import com.drarotix.fusion.migratecm7tocmx.repository.model.Instance;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InstanceRepository extends MongoRepository<Instance, ObjectId> {
}
