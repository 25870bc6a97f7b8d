/*
 * Maps the instance collection document to a MongoDB ObjectId primary key and an indexed
 * deployment ID. Lombok generates accessors, equality, a builder and both constructors.
 */
package com.drarotix.fusion.migratecm7tocmx.repository.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "instance")
public class Instance {
    @MongoId
    private ObjectId id;
    /**
     * A non-unique index, so lookups by deploymentId avoid scanning the whole collection.
     */
    @Indexed
    private String deploymentId;
}
