/*
 * Setup reply with a list of per-instance responses and the long start and end bounds.
 */
package com.drarotix.fusion.migratecm7tocmx.response;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MigrationSetupResponse {

    private List<MigrationInstanceResponse> instances;
    private long startDate;
    private long endDate;
}
