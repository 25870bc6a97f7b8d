/*
 * Boots the Spring application either standalone through main or as a WAR inside a servlet
 * container through configure. Async execution is enabled so that @Async listeners run off the
 * caller's thread. Once the context is up, run logs a readiness line.
 */
package com.drarotix.fusion.migratecm7tocmx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class MigrateCm7ToCmxApplication extends SpringBootServletInitializer implements CommandLineRunner {

	private static final Logger logger = LoggerFactory.getLogger(MigrateCm7ToCmxApplication.class);

	/**
	 * Used when an external container deploys the WAR, where main is not the entry point; it
	 * registers this class as the configuration source.
	 */
	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		return application.sources(MigrateCm7ToCmxApplication.class);
	}

	public static void main(String[] args) {
		// Only start standalone when not deployed inside an external Tomcat
		if (System.getProperty("catalina.base") == null) {
			SpringApplication.run(MigrateCm7ToCmxApplication.class, args);
		}
	}

	@Override
	public void run(String... args) {
		logger.info("Migrate API is ready");
	}

}
