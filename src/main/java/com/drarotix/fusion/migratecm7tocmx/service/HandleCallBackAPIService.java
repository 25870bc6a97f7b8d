/*
 * Declares three operations that take an endpoint plus an apikey, a regCode or a body, and return
 * a string response entity.
 */
package com.drarotix.fusion.migratecm7tocmx.service;

import org.springframework.http.ResponseEntity;

public interface HandleCallBackAPIService {

    ResponseEntity<String> methodGetFromProductCallBackAPI(String endpoint, String apikey);

    ResponseEntity<String> convertRegCodeCMX(String endpoint, String regCode);

    ResponseEntity<String> sendReportToCMX(String endpoint, String apikey, String body);

}
