package com.valdanix.ai.alcs;

import com.valdanix.common.VortexApplication;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Repositories and entities are picked up from any com.valdanix package ending in dao.sql or
 * model.sql, so new ones must follow that layout.
 */
@EnableJpaRepositories(basePackages ={"com.valdanix.**.dao.sql"})
@EntityScan({"com.valdanix.**.model.sql"})
@VortexApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
