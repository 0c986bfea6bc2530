package com.valdanix.common;

import com.valdanix.util.mongo.BaseMongoRepositoryImpl;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Stand-in for the maker's application annotation (its library is not served): a Spring Boot
 * application over all of com.valdanix, with scheduling and the Mongo repositories under
 * com.valdanix.**.dao.mongo built on {@link BaseMongoRepositoryImpl}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@SpringBootApplication(scanBasePackages = "com.valdanix")
@EnableScheduling
@EnableMongoRepositories(basePackages = "com.valdanix.**.dao.mongo", repositoryBaseClass = BaseMongoRepositoryImpl.class)
public @interface VortexApplication {
}
