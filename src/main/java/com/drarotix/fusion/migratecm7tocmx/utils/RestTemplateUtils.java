/*
 * Builds a RestTemplate whose HTTPS connections use the SSL context from CertUtils and accept any
 * hostname, with two-minute connect and read timeouts. The settings are applied per connection in
 * the request factory's prepareConnection hook, so JVM-wide HTTPS defaults stay untouched. If
 * building the SSL context fails, a plain RestTemplate with default settings is returned instead.
 */
package com.drarotix.fusion.migratecm7tocmx.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class RestTemplateUtils {
  private RestTemplateUtils() {}

  public static RestTemplate createRestTemplateIgnoreCerts() {
    int timeout = 120000;  // 2 minutes

    try {
      SSLContext sslContext = CertUtils.getSslContext();

      // HostnameVerifier to accept all hosts
      HostnameVerifier allowAllHosts = (hostname, session) -> {
        log.info("Allow all hosts");
        return true;
      };

      // Use SimpleClientHttpRequestFactory with timeout configured, setting the SSLContext and
      // hostname verifier on this template's connections only
      SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory() {
        @Override
        protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
          // Plain HTTP connections skip this branch and get only the timeouts.
          if (connection instanceof HttpsURLConnection https) {
            https.setSSLSocketFactory(sslContext.getSocketFactory());
            https.setHostnameVerifier(allowAllHosts);
          }
          // The superclass call runs for every connection, applying the configured timeouts and
          // the request method.
          super.prepareConnection(connection, httpMethod);
        }
      };
      requestFactory.setConnectTimeout(timeout);
      requestFactory.setReadTimeout(timeout);

      return new RestTemplate(requestFactory);
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      // Exit by creating a template with a default configuration
      log.error(e.getClass() + " - Error occurs while creating customized Rest template.");
      return new RestTemplate();
    }
  }
}
