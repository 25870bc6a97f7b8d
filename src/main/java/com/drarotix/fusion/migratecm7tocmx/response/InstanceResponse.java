/*
 * Response holding a single deployment id, with Lombok @Data generating its accessors.
 */
package com.drarotix.fusion.migratecm7tocmx.response;

import lombok.Data;

@Data
public class InstanceResponse {

    private String deploymentId;
}
