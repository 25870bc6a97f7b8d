/*
 * Converts between migration instance requests, stored entities and responses. The entity is built
 * from two requests: per-instance fields come from one and shared setup fields from the other. The
 * response side exposes only the deployment ID, URL and API key.
 */
package com.drarotix.fusion.migratecm7tocmx.mapper;

import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationInstance;
import com.drarotix.fusion.migratecm7tocmx.request.MigrationInstanceRequest;
import com.drarotix.fusion.migratecm7tocmx.request.MigrationSetupRequest;
import com.drarotix.fusion.migratecm7tocmx.response.MigrationInstanceResponse;

public class MigrationInstanceMapper {
    /**
     * Returns null when req is null, but a null request still throws NullPointerException once its
     * getters run. Every entity built here starts with status PENDING, and the setup dates,
     * regCode and urlCMX are copied onto each instance.
     */
    public static MigrationInstance fromReqToEntity(MigrationInstanceRequest req, MigrationSetupRequest request) {
        if (req == null) {
            return null;
        }
        return MigrationInstance.builder()
                .deploymentId(req.getDeploymentId())
                .url(req.getUrl())
                .apiKey(req.getApiKey())
                .startDate(request.getStartDate())
                .endDate(request.getEndDate())
                .regCode(request.getRegCode())
                .urlCMX(request.getUrlCMX())
                .status("PENDING")
                .build();
    }

    /**
     * A null entity gives a null response; dates, status, regCode and urlCMX are left out of the
     * result.
     */
    public static MigrationInstanceResponse fromEntityToResp(MigrationInstance entity) {
        if (entity == null) {
            return null;
        }
        return MigrationInstanceResponse.builder()
                .deploymentId(entity.getDeploymentId())
                .url(entity.getUrl())
                .apiKey(entity.getApiKey())
                .build();
    }
}
