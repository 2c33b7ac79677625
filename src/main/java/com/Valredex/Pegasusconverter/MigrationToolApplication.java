/*
 * Spring Boot configuration class and standalone entry point; the desktop launcher also passes
 * this class to SpringApplication.
 */
package com.Valredex.Pegasusconverter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MigrationToolApplication {

    public static void main(String[] args) {
        SpringApplication.run(MigrationToolApplication.class, args);
    }
}
