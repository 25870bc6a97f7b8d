/*
 * Makes the client built by RestTemplateUtils.createRestTemplateIgnoreCerts the application's
 * RestTemplate bean, so any component injecting RestTemplate gets that instance.
 */
package com.drarotix.fusion.migratecm7tocmx.config;

import com.drarotix.fusion.migratecm7tocmx.utils.RestTemplateUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate getRestTemplate() {
        return RestTemplateUtils.createRestTemplateIgnoreCerts();
    }

}
