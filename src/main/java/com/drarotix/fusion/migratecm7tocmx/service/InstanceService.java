/*
 * Declares one method returning a list of InstanceResponse values.
 */
package com.drarotix.fusion.migratecm7tocmx.service;

import com.drarotix.fusion.migratecm7tocmx.response.InstanceResponse;

import java.util.List;

public interface InstanceService {
    List<InstanceResponse> getAllInstances();
}
