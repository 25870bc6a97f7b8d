/*
 * Static-only helper that builds a new TLS SSLContext on each call, around one anonymous
 * X509TrustManager.
 */
package com.drarotix.fusion.migratecm7tocmx.utils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CertUtils {
  private CertUtils() {}

  // TLS context that trusts every certificate
  public static SSLContext getSslContext() throws NoSuchAlgorithmException, KeyManagementException {
    // Neither check method throws, and throwing is the only way an X509TrustManager rejects a
    // chain; the accepted-issuer list is empty.
    TrustManager trustAll = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    SSLContext sslContext = SSLContext.getInstance("TLS");
    // Null key managers make JSSE use its defaults; the context is only returned, so no JVM-wide
    // default is changed.
    sslContext.init(null, new TrustManager[] { trustAll }, new SecureRandom());
    return sslContext;
  }
}
