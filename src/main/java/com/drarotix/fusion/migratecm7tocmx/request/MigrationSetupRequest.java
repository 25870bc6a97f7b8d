/*
 * Setup request carrying a list of migration instances and start and end bounds as long values.
 */
package com.drarotix.fusion.migratecm7tocmx.request;

import jakarta.validation.Valid;

import java.util.List;

import lombok.Data;

@Data
public class MigrationSetupRequest {

    @Valid
    private List<MigrationInstanceRequest> instances;
    private long startDate;
    private long endDate;
    private String regCode;
    private String urlCMX;
}
