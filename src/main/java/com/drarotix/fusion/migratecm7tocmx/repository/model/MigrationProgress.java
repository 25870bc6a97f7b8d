/*
 * Spring Data MongoDB document in the migration_progress collection, keyed by an ObjectId. Lombok
 * generates accessors, equals, hashCode, a builder and both constructors. The counts are primitive
 * longs, so a field missing from the document reads as 0.
 */
package com.drarotix.fusion.migratecm7tocmx.repository.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "migration_progress")
public class MigrationProgress {
    @MongoId
    private ObjectId id;
    private ObjectId instanceId;
    private String deploymentId;
    private long totalRecords;
    private long migrateRecords;
    private long failedRecords;
    private long lastDateMigrated;
    private String status;
}
