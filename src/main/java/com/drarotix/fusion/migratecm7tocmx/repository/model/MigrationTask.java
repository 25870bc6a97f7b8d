/*
 * Mongo document in migration_task whose only field is its ObjectId key; @Data adds accessors,
 * equals, hashCode and toString.
 */
package com.drarotix.fusion.migratecm7tocmx.repository.model;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

@Data
@Document(collection = "migration_task")
public class MigrationTask {
    @MongoId
    private ObjectId id;
}
