/*
 * Starts the Spring Boot service. It scans every package under com.zw, so components in the common
 * packages load as well as this service's own, and it turns on scheduling for @Scheduled methods.
 */
package com.zw.eureka809;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication(scanBasePackages = "com.zw")
public class Eureka809Application {

    public static void main(String[] args) {
        SpringApplication.run(Eureka809Application.class, args);
    }
}
