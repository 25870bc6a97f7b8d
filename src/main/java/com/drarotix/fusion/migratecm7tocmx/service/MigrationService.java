/*
 * Declares operations over migration data: building it from a MigrationSetupRequest, reading
 * instances and progress, migrating one instance over a record count and date range, and clearing
 * it. TaskContext's worker threads call execute with the context and one queued MigrationInstance,
 * and an InterruptedException or JsonProcessingException from execute ends that worker.
 * TaskContext.clearData calls clearMigrationData after emptying its queue.
 */
package com.drarotix.fusion.migratecm7tocmx.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationInstance;
import com.drarotix.fusion.migratecm7tocmx.request.MigrationSetupRequest;
import com.drarotix.fusion.migratecm7tocmx.response.MigrationProgressResponse;
import com.drarotix.fusion.migratecm7tocmx.response.MigrationSetupResponse;
import com.drarotix.fusion.migratecm7tocmx.response.ResultDto;

import java.util.List;

import org.springframework.http.ResponseEntity;

public interface MigrationService {
    void createMigrationData(MigrationSetupRequest req);

    MigrationSetupResponse getMigrationInstances();

    List<MigrationProgressResponse> getAllMigrationProgress();

    ResponseEntity<ResultDto> migrateToCMX(MigrationInstance instance,
                                                        int record, long startDate, long endDate);

    void clearMigrationData();

    String execute(TaskContext taskContext, MigrationInstance instance) throws InterruptedException, JsonProcessingException;
}
