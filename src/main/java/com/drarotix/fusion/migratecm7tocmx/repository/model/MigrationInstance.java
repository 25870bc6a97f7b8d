/*
 * Maps the migration_instance document, which holds connection details, a date window and a status
 * string. Lombok generates accessors, both constructors and the SuperBuilder that the request
 * mapper uses.
 */
package com.drarotix.fusion.migratecm7tocmx.repository.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

@Data
@SuperBuilder
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "migration_instance")
public class MigrationInstance {
    @MongoId
    private ObjectId id;
    private String deploymentId;
    private String url;
    private String apiKey;
    /**
     * Primitive longs read as 0 when the field is absent, never as null.
     */
    private long startDate;
    private long endDate;
    private String status;
    private String regCode;
    private String urlCMX;
}
