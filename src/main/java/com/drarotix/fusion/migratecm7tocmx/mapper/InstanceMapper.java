/*
 * Converts a stored instance into its response form, copying only the deployment ID.
 */
package com.drarotix.fusion.migratecm7tocmx.mapper;

import com.drarotix.fusion.migratecm7tocmx.repository.model.Instance;
import com.drarotix.fusion.migratecm7tocmx.response.InstanceResponse;

public class InstanceMapper {
    /**
     * A null instance throws NullPointerException, because nothing checks it before its getter is
     * called.
     */
    public static InstanceResponse mapperToInstanceResponse(Instance instance) {
        InstanceResponse instanceResponse = new InstanceResponse();
        instanceResponse.setDeploymentId(instance.getDeploymentId());
        return instanceResponse;
    }
}
