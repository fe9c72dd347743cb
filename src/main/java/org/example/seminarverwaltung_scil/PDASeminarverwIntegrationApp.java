/*
 * Starts the Spring Boot application, whose component scan picks up the JMS configuration and the
 * Camel route.
 */
package org.example.seminarverwaltung_scil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class PDASeminarverwIntegrationApp {

    public static void main(String[] args) {
        SpringApplication.run(PDASeminarverwIntegrationApp.class, args);
    }
}
