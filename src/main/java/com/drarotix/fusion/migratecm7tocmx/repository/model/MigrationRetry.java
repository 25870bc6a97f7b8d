package com.drarotix.fusion.migratecm7tocmx.repository.model;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A failed time window of an instance, kept to be migrated again.
 */
@SuperBuilder
@NoArgsConstructor
@Document(collection = "migration_retry")
public class MigrationRetry extends MigrationInstance {
}
