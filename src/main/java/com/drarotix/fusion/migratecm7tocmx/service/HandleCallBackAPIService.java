package com.drarotix.fusion.migratecm7tocmx.service;

import org.springframework.http.ResponseEntity;

public interface HandleCallBackAPIService {

    /**
     * TaskContext passes the product's api key as the second argument, despite the parameter name.
     */
    ResponseEntity<String> methodGetFromProductCallBackAPI(String endpoint, String callBackApiUrl);

    ResponseEntity<String> convertRegCodeCMX(String endpoint, String displayName);

    ResponseEntity<String> sendReportToCMX(String endpoint, String displayName, String notes);

}
