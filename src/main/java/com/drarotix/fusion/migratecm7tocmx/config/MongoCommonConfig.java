/*
 * Configures the MongoDB client and repositories. Repository interfaces are scanned in every
 * com.drarotix.fusion subpackage named repository, and auditing is switched on. A customizer bean
 * adjusts the auto-configured client settings before the client is built, wiring in the TLS
 * context from getNoSSLContext. mongoTemplate then exposes a template over the factory and
 * converter that Spring Boot supplies.
 */
package com.drarotix.fusion.migratecm7tocmx.config;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.mongo.MongoClientSettingsBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.config.EnableMongoAuditing;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.MongoConverter;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Slf4j
@Configuration
@EnableMongoRepositories(value = "com.drarotix.fusion.*.repository")
@EnableMongoAuditing
public class MongoCommonConfig {
    @Value("${spring.data.mongodb.transaction:false}")
    private boolean transactionEnabled;

    // TLS context that accepts any certificate; null if it cannot be created
    private static SSLContext getNoSSLContext() {
        try {
            // Restricts the context to TLS 1.2; if the JVM lacks that protocol or init fails, the
            // catch below returns null.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
                    log.debug("7b24b113-04a2-414b-8d3b-f423e6fa0bec");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
                    log.debug("d8ba494f-397a-478c-922d-d5767e7b2404");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array tells the peer that no particular CA issuers are expected.
                    return new X509Certificate[0];
                }
            } }, new SecureRandom());
            return sslContext;
        } catch (Exception e) {
            // Any failure yields null, and that null is then handed to the SSL settings builder as
            // the context.
            return null;
        }
    }

    @Bean
    public MongoClientSettingsBuilderCustomizer mongoDBDefaultSettings() {
        // Spring Boot applies this lambda to the MongoClientSettings builder. Host name checks are
        // turned off and the custom TLS context replaces the default one. Reads go to the nearest
        // member, and the 200 ms local threshold widens that to any member whose ping is within
        // 200 ms of the fastest one: with pings of 10 ms and 150 ms, both qualify. Writes are
        // acknowledged by the primary alone, without waiting for a journal commit.
        return builder -> builder
                .applyToSslSettings(block -> block
                        .invalidHostNameAllowed(true)
                        .context(getNoSSLContext()))
                .readPreference(ReadPreference.nearest())
                .writeConcern(WriteConcern.W1.withJournal(false))
                .applyToClusterSettings(b -> b.localThreshold(200, TimeUnit.MILLISECONDS))
                .applyToSocketSettings(b -> b.connectTimeout(10, TimeUnit.SECONDS));
    }

    /**
     * Built from the factory and converter beans in the context rather than from internally
     * created ones.
     */
    @Bean
    public MongoTemplate mongoTemplate(MongoDatabaseFactory mongoDbFactory, MongoConverter converter) {
        return new MongoTemplate(mongoDbFactory, converter);
    }

}
