/*
 * Request body for one instance; Bean Validation runs the custom url and apiKey constraints, while
 * deploymentId carries no check.
 */
package com.drarotix.fusion.migratecm7tocmx.request;

import com.drarotix.fusion.migratecm7tocmx.validate.APIKeyConstraint;
import com.drarotix.fusion.migratecm7tocmx.validate.InventoryURLConstraint;

import lombok.Data;

@Data
public class MigrationInstanceRequest {

    private String deploymentId;
    @InventoryURLConstraint
    private String url;
    @APIKeyConstraint
    private String apiKey;
}
