/*
 * Per-instance result holding a deployment id, API key and URL, created through the Lombok
 * builder.
 */
package com.drarotix.fusion.migratecm7tocmx.response;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MigrationInstanceResponse {

    private String deploymentId;
    private String apiKey;
    private String url;
}
