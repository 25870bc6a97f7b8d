/*
 * Two boolean status flags, running and paused, created through the Lombok builder.
 */
package com.drarotix.fusion.migratecm7tocmx.response;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class StatusResponse {

    /**
     * Lombok keeps isRunning() as the getter but names the setter setRunning().
     */
    private boolean isRunning;
    private boolean isPaused;
}
