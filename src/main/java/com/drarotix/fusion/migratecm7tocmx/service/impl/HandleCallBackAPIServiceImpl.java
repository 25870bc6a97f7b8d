/*
 * Makes the migration's outbound HTTP calls over one shared RestTemplate: a GET to the product
 * with an Apikey header, a GET to CMX with a reg-code header that returns an API key, and a
 * multipart POST of a report to CMX. The two GET methods turn failures into a ResponseEntity with
 * a status and a short text body, so callers branch on the status code. The POST converts only 4xx
 * replies, lets other errors escape, and its caller retries it.
 */
package com.drarotix.fusion.migratecm7tocmx.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drarotix.fusion.migratecm7tocmx.service.HandleCallBackAPIService;
import com.drarotix.fusion.migratecm7tocmx.utils.RestTemplateUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import lombok.AccessLevel;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class HandleCallBackAPIServiceImpl implements HandleCallBackAPIService {

    /**
     * Built once when the bean is created and reused by all three methods, including by concurrent
     * callers.
     */
    RestTemplate restTemplate = RestTemplateUtils.createRestTemplateIgnoreCerts();

    @Override
    @SneakyThrows
    public ResponseEntity<String> methodGetFromProductCallBackAPI(String url, String apikey) {

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("Apikey", apikey);
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<String> entity = new HttpEntity<>(headers);

            return restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

        } catch (HttpClientErrorException ex) {
            // A 4xx reply is passed on with its own status and the text of the JSON err field, or
            // an empty string when that field is absent. A body that is not JSON makes readTree
            // throw, and that exception leaves the method instead of reaching the catch-all below.
            JsonNode json = new ObjectMapper().readTree(ex.getResponseBodyAsString());
            return ResponseEntity.status(ex.getStatusCode()).body(json.path("err").asText());
        } catch (ResourceAccessException ex) {
            // Xử lý lỗi mạng như ConnectException, SocketTimeout, DNS fail, v.v.
            Throwable cause = ex.getCause();

            // The cause of the ResourceAccessException picks the reply: a refused connection and
            // other network errors map to 503, and a read timeout maps to 504.
            if (cause instanceof ConnectException) {
                log.warn("Connection refused: {}", url);
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body("Connection refused: " + url);
            } else if (cause instanceof SocketTimeoutException) {
                log.warn("Read timeout from {}", url);
                return ResponseEntity.status(HttpStatus.GATEWAY_TIMEOUT)
                        .body("Read timeout from " + url);
            } else {
                log.warn("Connection error calling {}: {}", url, ex.getMessage());
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body("Connection error: " + ex.getMessage());
            }
        } catch (Exception ex) {
            // Reached by anything not handled above, such as a 5xx reply, which therefore also
            // becomes a 503 with a fixed message.
            log.info(ex.getMessage());

            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body("Connection error or timeout");
        }
    }

    /**
     * Synchronized on this singleton bean, so concurrent conversions run one at a time. Every
     * failure, whatever the remote status, becomes a 400 with the text Invalid regcode.
     */
    @Override
    public synchronized ResponseEntity<String> convertRegCodeCMX(String url, String regCode) {

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("reg-code", regCode);

            HttpEntity<String> entity = new HttpEntity<>(headers);

            return restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

        } catch (Exception e) {
            log.info("Error convert regcode: {}", e.getMessage());
            return new ResponseEntity<>("Invalid regcode", HttpStatus.BAD_REQUEST);
        }
    }

    @Override
    @SneakyThrows
    public ResponseEntity<String> sendReportToCMX(String url, String apikey, String body) {
        // Prepare headers
        HttpHeaders headers = new HttpHeaders();
        headers.set("api-key", apikey);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        // Prepare multipart body
        MultiValueMap<String, Object> multipartBody = new LinkedMultiValueMap<>();
        try {
            // Parse body to get data_id
            ObjectMapper mapper = new ObjectMapper();
            // The report JSON is sent whole as one multipart part named after its data_id, and a
            // missing data_id gives an empty part name. Parse failures, 5xx replies and network
            // errors are not caught here and reach the caller.
            JsonNode node = mapper.readTree(body);

            String fileName = node.path("data_id").asText();
            multipartBody.add(fileName, body);
            HttpEntity<MultiValueMap<String, Object>> requestEntity =
                    new HttpEntity<>(multipartBody, headers);
            return restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);

        } catch (HttpClientErrorException ex) {

            // asText gives text only for a scalar JSON body; for an object or array it yields an
            // empty string, which is both logged and returned.
            JsonNode json = new ObjectMapper().readTree(ex.getResponseBodyAsString());
            log.info("Error send file to CMX: {}", json.asText());
            return ResponseEntity.status(ex.getStatusCode()).body(json.asText());
        }
    }
}
